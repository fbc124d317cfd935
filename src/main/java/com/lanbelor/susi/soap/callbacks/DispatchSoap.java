/*
 * Sends the SOAP request to a destination endpoint and stores the reply on the transaction data.
 * The endpoint comes from the constructor if one was given. Otherwise it is the "ForwardToWse"
 * object cached on the transaction data, and failing that, the "destination" entry of the
 * handler's configuration filter. Its URL is built and a connection is opened before sending. Each
 * failure becomes an SException with the transaction location.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.net.URL;

public class DispatchSoap extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	public DispatchSoap() {
	}
	
	/**
	 * Set only by the one-argument constructor; while null, execute resolves the endpoint again
	 * for each transaction.
	 */
	private WSE endpointExt = null;
	public DispatchSoap(WSE endpoint) {
		endpointExt = endpoint;
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		WSE endpoint = endpointExt;
		
		// the destination picked by a WSESetupHandler / WSESetupByUrlHandler before
		if (endpoint == null) {
			endpoint = (WSE) trans.data().getCachedObject("ForwardToWse");
		}
		if (endpoint == null) {
			try {
				endpoint = handler().filter().wsEndoint("destination");
			} catch (CodeSystemException e) {
				throw new SException(SExceptionInfoSoap.UnableToLoadWSEFromCfg, "for key destination",
						trans.location(), e);
			}
		}
		
		URL u;
		try {
			// If no endpoint was found, the NullPointerException also lands in this catch, giving
			// a message of "for WSE :null".
			u = endpoint.URL();
		} catch (Throwable e) {
			throw new SException(SExceptionInfoSoap.UnableToCreateUrlFromCfgValue, "for WSE :" + endpoint,
					trans.location(), e);
		}
		
		try {
			u.openConnection();
		} catch (IOException e) {
			throw new SException(SExceptionInfoSoap.UnableToOpenUrlConnection, "for WSE :" + u.toString(),
					trans.location(), e);
		}

		// The identity check is true only when the endpoint is the cached object itself. A
		// constructor or config endpoint takes the plain client path unless it is that same
		// object.
		try {
			// after a setup handler with the action and SOAP type it cached, else the request as received
			SOAPMessage rsp = endpoint == trans.data().getCachedObject("ForwardToWse") ? trans.forwardSoapRequest(endpoint, null).soap()
					: new SusiSoapClient(endpoint,null,trans.stl()).processSoap(trans.data().soapRqMessage());
			trans.data().soapRspMessage(rsp);		
		} catch (Throwable e) {
			throw new SException(SExceptionInfoSoap.UnableToForwardTransaction,
					"to WSE :" + u.toString(), trans.location(), e);
		}

		return HandlerTerminationCondition.CONTINUE;
	}
	
	public String getName() {
		return "DispatchSoap";
	}
	
}
