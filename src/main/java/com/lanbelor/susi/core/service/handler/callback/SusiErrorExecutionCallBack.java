package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

/**
 * A callback of the error path: it is skipped while the handlers run and executed once the
 * transaction has exceptions. Returning ERROR_HANDLING_DONE marks the exceptions as handled.
 */
public abstract class SusiErrorExecutionCallBack<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T>
{
}
