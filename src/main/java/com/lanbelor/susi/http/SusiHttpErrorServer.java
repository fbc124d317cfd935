/*
 * Handles an incoming HTTP request by looking up a transaction for the HttpReceiving handler
 * stack, falling back to the HttpReceivingError stack, and executing a new instance of it. If
 * neither lookup yields a transaction, an SException carrying the request URL is thrown. Before
 * execution, error callback contents are relogged, and execution runs inside its own logging part.
 */
package com.lanbelor.susi.http;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry;
import com.lanbelor.translog.soap.STLSoap;

/**
 * HttpServer processing requests with the HttpReceiving handler stack,
 * falling back to the HttpReceivingError handler stack.
 */
public class SusiHttpErrorServer extends SusiHttpServer {

	/**
	 * The serialVersionUID is used to verify the compatibility of serialized message content between client and server.
	 */
	private static final long serialVersionUID = -4662648716257833512L;


	@Override
	protected void processHttpTransaction(SusiHttpService service, SusiHttpTransactionData data, STLSoap l) throws SException {
	
		// The HttpReceivingError stack is consulted only when this lookup returns null.
		SusiHttpTransaction transaction =  getTransaction(service, data, HandlerStackRegistry.HandlerStack.HttpReceiving, l, false);
		if (transaction == null) {
			transaction = getTransaction(service, data, HandlerStackRegistry.HandlerStack.HttpReceivingError, l, false);
		}
				
		
		if (transaction == null) {
			CodeSystemException codeSystemException= new CodeSystemException("NO Transaction found for HandlerStacks:"+HandlerStackRegistry.HandlerStack.HttpReceiving+" or "+HandlerStackRegistry.HandlerStack.HttpReceivingError);
			// The request URL is passed as context so the unmatched request can be identified in
			// the error.
			throw new SException(SExceptionInfo.UnableToLocateUniqueTransaction, codeSystemException.getMessage(), data.httpRq().getRequestURL()+"", codeSystemException);
		}
		
		
		
						
		SusiHttpTransactionInstance trans = transaction.createTransactionInstance(data, service, transaction, l);
		
		// A failure while relogging is only logged as a notice, so it never stops the transaction
		// from executing.
		try { l.relogErrorCallBackContents();     } catch (Exception e) { l.notice(e); }
		// The part opened here is closed in the finally block, so it is stopped even when execute
		// throws.
		trans.stl().startPart(this.getClass(), "executeHttp");
		try {
			trans.execute();
		} finally {
			trans.stl().stopActPart();
		}
	
	}	
}
