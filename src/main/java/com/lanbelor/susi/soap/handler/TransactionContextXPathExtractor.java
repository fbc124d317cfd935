package com.lanbelor.susi.soap.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.http.handler.ContextXPathExtractor;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import org.w3c.dom.Node;

/**
 * Context extractor for SOAP transactions. 
 * 
 * Uses the SOAP part of the request while no response is known yet, otherwise the SOAP part of the response.
 */
public class TransactionContextXPathExtractor extends ContextXPathExtractor<SusiSoapTransactionInstance>{


	@Override
	protected Node getNode(SusiSoapTransactionInstance trans) throws SException {
		// The XPath context is the whole SOAP part, envelope included; the presence of a response
		// body switches from request to response.
		return trans.data().soapRspBody() == null ? trans.data().soapRqMessage().getSOAPPart() : trans.data().soapRspMessage().getSOAPPart();
	}

	
}
