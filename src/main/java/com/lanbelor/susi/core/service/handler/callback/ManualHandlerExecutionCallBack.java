package com.lanbelor.susi.core.service.handler.callback;

import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

/**
 * A callback added by code at run time (SusiTransactionInstanceImpl.addAdditionalCallBack), for
 * example to revert a change; it has no configured handler.
 */
public abstract class ManualHandlerExecutionCallBack<T extends SusiTransactionInstance> extends SusiHandlerExecutionCallBack<T>
{
}
