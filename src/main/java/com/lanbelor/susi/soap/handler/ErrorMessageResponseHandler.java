/*
 * A handler step that always fails the transaction. classLoaded reads the required 'errorMessage'
 * and 'exceptionInfoKey' attributes once, and each execute call throws an SException built from
 * them and the handler's configuration hierarchy.
 */
package com.lanbelor.susi.soap.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;

public class ErrorMessageResponseHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

    private SExceptionInfoBase exceptionInfo = null;

    private String errorMessage = null;
    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.errorMessage = this.handler().getAttrValNotNull("errorMessage");
        String exceptionInfoKey = this.handler().getAttrValNotNull("exceptionInfoKey");
        // An unknown key fails class loading here rather than at execute time, so execute never
        // works with a null exceptionInfo.
        this.exceptionInfo = SExceptionInfoBase.exceptionInfoForCode(exceptionInfoKey);
        if (this.exceptionInfo == null)
            throw new CodeSystemItemNotFoundException("the 'exceptionInfoKey' :"+exceptionInfoKey+", is NOT available");
    }

    @Override
    public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
        throw new SException(this.exceptionInfo, this.errorMessage, this.handler().buildCfgHierarchyInfo());
    }
}
