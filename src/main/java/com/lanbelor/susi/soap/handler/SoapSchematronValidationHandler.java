package com.lanbelor.susi.soap.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.http.handler.BasicSchematronValidationHandler;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Validates soap requests and responses using schematron. 
 * 
 * Specific schematron validation handlers implement the specific rule configuration and use 
 * this class for the soap handling, so all handler classes use the same soap handling mechanisms.
 * 
 * With the handler attribute <code>soapEnvelopeAsRoot</code> the whole SOAP envelope is validated,
 * otherwise the root element of the SOAP body.
 */
public abstract class SoapSchematronValidationHandler extends BasicSchematronValidationHandler<SusiSoapTransactionInstance>{
	
	private boolean soapEnvelopeAsRoot = false;
	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		
		// Default false validates only the body root element.
		soapEnvelopeAsRoot = handler().getAttrValBool("soapEnvelopeAsRoot", false);
	}

	
	@Override
	protected Pair<String, Node> getActionMessage(SusiSoapTransactionInstance trans) throws Exception {
		// The phase follows from the response body: once it exists, the response is validated with
		// the response action.
		boolean isRequest = trans.data().soapRspBody() == null;
		String action = null;
		Element msg = null;
		if (isRequest) {
			action = trans.data().soapAction().rqAction();
			// The owner document's element is the SOAP Envelope, so envelope-level rules see
			// header and body.
			msg = soapEnvelopeAsRoot ? trans.data().soapRqMessage().getSOAPBody().getOwnerDocument().getDocumentElement() : trans.data().soapRqBodyRootElem();
		} else {
			action = trans.data().soapAction().rspAction();
			msg = soapEnvelopeAsRoot ? trans.data().soapRspMessage().getSOAPBody().getOwnerDocument().getDocumentElement() : trans.data().soapRspBodyRootElem();
		}
		return new ImmutablePair<>(action, new XmlReader().read(msg));
	}
}
