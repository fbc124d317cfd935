/*
 * Mock handler that sets the HTTP response status from the request method: 201 for POST, 200 for
 * PUT, and any other method throws; accepted requests let processing continue.
 */
package com.lanbelor.susi.http.mocks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

/**
 * {@code RESTCreateMockHandler}is a simple Mock Implementation to simulate the Object Creation
 *
 */
public class RESTCreateMockHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {


    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        // The comparison is case-sensitive, and a null method compares unequal, so both fall
        // through to the exception.
        if ("POST".equals(trans.data().httpRq().getMethod())) {
            trans.data().httpRsp().setStatus(201);
        } else if ("PUT".equals(trans.data().httpRq().getMethod())) {
            trans.data().httpRsp().setStatus(200);
        } else {
            // This is unchecked, so it escapes outside the declared SException.
            throw new IllegalArgumentException("Only Post Method is processed by the Handler!");
        }

        // Reached only for POST or PUT.
        return HandlerTerminationCondition.CONTINUE;
    }
}
