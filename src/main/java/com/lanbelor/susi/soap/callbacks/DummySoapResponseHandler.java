/*
 * Builds a placeholder SOAP success response for the current request without calling any other
 * endpoint. The action, body root element name and namespace come from the transaction's soap
 * action settings, and each falls back to a value derived from the request. The body is a single
 * root element marked with status and dummyResponseBy attributes. The request message ID is passed
 * into the response parameters. The response is built as a multipart message when the request was
 * one. Any failure becomes an UnexpectedError SException carrying the handler's configuration
 * hierarchy.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;

import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DummySoapResponseHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans)
			throws SException {
		
		try {
			String action = trans.data().soapAction().rspAction();
			String rootElem = trans.data().soapAction().rspRootElem();
			String rootElemNs = trans.data().soapAction().rspNS();
			
			if (action == null) {
				// Example: a request action of urn:getOrder gives a response action of
				// urn:getOrderResponse.
				action = trans.data().soapActionRqStr() + "Response";
			}
			
			if (rootElem == null) {
				// A request body root named getOrder yields getOrderResponse, and the namespace
				// below defaults to that of the request root.
				rootElem = trans.data().soapRqBodyRootElem().getLocalName() + "Response";
			}
			
			if (rootElemNs == null) {
				rootElemNs = trans.data().soapRqBodyRootElem().getNamespaceURI();
			}
			
			trans.stl().info("respond with action '" + action + "', boodyRootElement '" + rootElem + "', boodyRootElementNS '" + rootElemNs  + "' ");
			SOAPMessage rsp;
			Document doc = XmlCreator.createDocumentWithNS(rootElem		, rootElemNs);
			doc.getDocumentElement().setAttribute("status", "SUCCESS");
			doc.getDocumentElement().setAttribute("dummyResponseBy", "Example Vendor SUSI DummySoapResponseHandler");
			
			// The URL is a fixed placeholder. Only the protocol string follows the request, and
			// any version other than SOAP1_1 yields the SOAP 1.2 protocol.
			SoapParameter params = new SoapParameter(new SoapSecurityEndpoint("http://dummyRspUrl",trans.data().soapVersion() == SusiHttpSoapVersion.SOAP1_1 ? "SOAP 1.1 Protocol" : "SOAP 1.2 Protocol",(Element)null),
			action,
			null,
			trans.data().soapRqMsgID(),
			null );
			if (SusiSoapTransactionInstance.isMultipartSoap(trans.data().soapRqMessage())) {
				// The empty attachment array keeps the multipart form without adding any
				// attachments.
				rsp = new SoapMessageCreator().createSoapAttachment(params,doc,new SoapAttachment[0]);
			} else {
				rsp = new SoapMessageCreator().createSoap(params,doc);
			}
			
			trans.data().soapRspMessage(rsp);
		} catch (Exception e) {
			throw new SException(SExceptionInfo.UnexpectedError,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
}
