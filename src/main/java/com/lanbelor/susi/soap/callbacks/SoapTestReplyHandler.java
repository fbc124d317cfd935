/*
 * A test handler that replies with a SOAP message built from the request's body root element,
 * using the response action from the transaction's soap action settings. A throwError attribute of
 * "true" on that root instead forces a NullPointerException, to exercise error handling. The reply
 * is built inside a transaction-log part that is stopped after the response is stored.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import jakarta.xml.soap.SOAPException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class SoapTestReplyHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	public String getName() {
		return "SoapTestReplyHandler";
	}
		
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans)
		throws SException {
		trans.stl().info("start to execute request");
		Element elem = trans.data().soapRqBodyRootElem();
		// DOM returns an empty string for a missing attribute, so only the exact value "true"
		// triggers the forced failure.
		String error = elem.getAttribute("throwError");
		if (error != null && error.equals("true")) {
			throw new NullPointerException("this is a forced nullPointer by :" + handler().buildCfgHierarchyInfo());
		}
		trans.stl().startPart(this.getClass(), "createSoapRsp");
		try {
			trans.data().soapRspMessage(
					new SoapMessageCreator().createSoap(
							new SoapParameter(new SoapEndpoint("dummy......",trans.data().soapVersion() == SusiHttpSoapVersion.SOAP1_1 ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol"),trans.data().soapAction().rspAction()),
							new XmlReader().read(elem)
					)
			);
		} catch (SOAPException | ParserConfigurationException e) {
			// Both checked exceptions map to UnableToCreateSoapRsp with the transaction location,
			// and the cause is not passed on.
			throw new SException(SExceptionInfoSoap.UnableToCreateSoapRsp, trans.location());
		}
		// Closes the log part opened before building the reply; it is reached only when building
		// succeeds.
		trans.stl().stopActPart();
		return HandlerTerminationCondition.CONTINUE;
	}
}
