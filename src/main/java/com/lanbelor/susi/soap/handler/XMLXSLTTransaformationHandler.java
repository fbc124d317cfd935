package com.lanbelor.susi.soap.handler;

import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Transformation of a WS message using a XSLT style sheet selected by the SOAP action.
 * </p> 
 * 
 * In the request phase the SOAP body root element of the request is transformed and replaced by the result,
 * in the response phase the SOAP response is created from the result.
 */
public class XMLXSLTTransaformationHandler extends XMLXSLTTransaformationHandlerBase{
	
	@Override
	protected HandlerTerminationCondition execute(SusiSoapTransactionInstance t, Map<String, String> variableKeyValue) throws Exception {
		if (requestPhase) {
			// In the request phase the result replaces the request body root element.
			applyStylesheet(t.data().soapAction().rqAction(), t.data().soapRqBodyRootElem(), t.data()::soapRqBodyRootElem, variableKeyValue, t.stl());
		} else {
			// In the response phase the result becomes a newly created SOAP response.
			applyStylesheet(t.data().soapAction().rspAction(), t.data().soapRspBodyRootElem(), x->t.data().createSetSoapRsp(x, t.stl()), variableKeyValue, t.stl());
		}
		return HandlerTerminationCondition.CONTINUE;
	}


	/**
	 * Transforms with the stylesheet chosen by action and passes the result's root element on.
	 */
	private void applyStylesheet(String action, Element element, CheckedConsumer<Element> consumer, Map<String, String> variableKeyValue, STL stl) throws Exception {
		Document result = applyStylesheet(action, element, variableKeyValue, stl);
		// A null result leaves the message unchanged and the consumer is not called.
		if (result != null) {
			consumer.accept(result.getDocumentElement());
		}
	}
}
