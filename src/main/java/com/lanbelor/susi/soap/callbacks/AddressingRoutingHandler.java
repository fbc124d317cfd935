/*
 * Forwards a SOAP request to the address in its request header's addressing To entry, but only if
 * an endpoint configured under this handler's filter has that URL. The configured "destination"
 * endpoint is wrapped with the header address. Its URL is built and a connection is opened as a
 * check. The request message is then sent through a SOAP client, and the reply is stored on the
 * transaction data. Each failing step becomes an SException that carries the transaction location.
 * On success, processing continues.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.net.URL;

public class AddressingRoutingHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		WSE endpoint = null;
		try {
			// The configured "destination" endpoint is only the base that is wrapped with the
			// header address further down, so its own URL is not the one called.
			endpoint = (WSE) handler().getCI("destination");
		} catch (CodeSystemException e) {
			throw new SException(SExceptionInfoSoap.UnableToLoadWSEFromCfg, "for key destination",
					trans.location(), e);
		}
		
		String addressingTo;
		try {
			addressingTo = STLSoapUtil.getSOAPHeaderTO(trans.data().soapRqHeader(),true);
			// only an address a WSE of this handler or above it is configured with is called
			if (handler().filter().wsEndoint4Url(addressingTo) == null)
				throw new CodeSystemException("NO WSE configured with the url of addressing/To :" + addressingTo);
		} catch (Exception e1) {
			// Any failure here is rethrown as UnableToLoadWSEFromCfg with the exception message as
			// detail. This covers a header that cannot be read and an address with no matching
			// endpoint.
			throw new SException(SExceptionInfoSoap.UnableToLoadWSEFromCfg, e1.getMessage(),
					trans.location(), e1);
		}
		trans.stl().info("create new WSE with url from addressing/To :" + addressingTo);
		endpoint = new WSEWrapped(endpoint, addressingTo);
		
		URL u;
		try {
			u = endpoint.URL();
		} catch (Throwable e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateUrlFromCfgValue, "for WSE :" + endpoint,
					trans.location(), e);
		}
		
		try {
			// The returned connection is not used; only an IOException here stops the forward, and
			// the SOAP client does the actual sending.
			u.openConnection();
		} catch (IOException e) {
			throw new SException(SExceptionInfoSoap.UnableToOpenUrlConnection, "for WSE :" + u.toString(),
					trans.location(), e);
		}

		try {
			// The client gets the wrapped endpoint, so the request goes to the header address, and
			// the request message is passed on as received.
			SOAPMessage rsp = new SusiSoapClient(endpoint,null,trans.stl()).processSoap(trans.data().soapRqMessage());
			trans.data().soapRspMessage(rsp);		
		} catch (Throwable e) {
			throw new SException(SExceptionInfoSoap.UnableToForwardTransaction,
					"to WSE :" + u.toString(), trans.location(), e);
		}

		return HandlerTerminationCondition.CONTINUE;
	}
	

	
	public String getName() {
		return "AddressingRoutingHandler";
	}
	
}
