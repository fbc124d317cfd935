package com.lanbelor.susi.http;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoWST;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;
import com.lanbelor.translog.soap.STLFacSoap;
import com.lanbelor.translog.soap.STLSoap;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the SUSI Service for HTTP.
 * HTTP transaction data is only accepted if its context extension matches the configured 'contextPath'.
 */
public class SusiHttpService extends SusiServiceImpl {
  private static final long serialVersionUID = 1293834927005766195L;

  private String contextPath = null;
  private String contextPathStr = null;

  private List<HttpBufferProcessor> httpBufferProcessors = new ArrayList<HttpBufferProcessor>();

  @Override
  public void afterInitCS() throws CodeSystemException {
    // Runs first because the factory below reuses the type, device and actor of the log factory
    // the superclass set up.
    super.afterInitCS();
    // create stlFac, now that we have a name
    logFac = new STLFacSoap(logFac.getType(), logFac.getDevice(), logFac.getActor(), new STLActorInstance(getKey()), null, STLCurrentThreadPolicy.DoNotAddToCurrentThread);

    // Stays null when the attribute is absent, which turns off the context path check in
    // filterData.
    contextPath = getAttrVal("contextPath");
    // contextPathStr falls back to "" so contextPath() never returns null.
    contextPathStr = contextPath;
    if (contextPathStr == null)
      contextPathStr = "";
  }

  /**
   * ContextPath check. Rejects HTTP data whose contextExt neither equals the contextPath nor starts with contextPath+'/',
   * otherwise the check of the super class decides.
   */
  @Override
  public boolean filterData(SusiTransactionData data, STL l) throws CodeSystemException {
    if (contextPath != null && data instanceof SusiHttpTransactionData httpData) {
      // For example, contextPath "/ws" accepts "/ws" and "/ws/order" but rejects "/wsx", so a
      // shared prefix alone does not match.
      if (!httpData.contextExt().equals(contextPath()) && !httpData.contextExt().startsWith(contextPath() + "/")) {
        if (l.shouldLog().trace())
          l.trace("contextPath '" + contextPath() + "' of service :" + getKey() + " does not match contextExt :" + httpData.contextExt());
        return false;
      }
    }
    return super.filterData(data, l);
  }
  
  public String contextPath() {
    return contextPathStr;
  }

  @Override public STLSoap stlInstance(STLAction action) {
    return (STLSoap)logFac.instantiate(action);
  }

  @Override public STLSoap stlInstance(String actorInstance, String contextId, STLAction action) {
    return (STLSoap)super.stlInstance(actorInstance, contextId, action);
  }
  

  @Override protected void serviceStart(STL l) throws Throwable  {
    super.serviceStart(l);
  }

  @Override protected void serviceStop(STL l) throws Throwable  {
    super.serviceStop(l);
  }

  @Override public void afterStartingMainService(STL l) throws Throwable {
    super.afterStartingMainService(l);
  }

  @Override public void afterStoppingMainService(STL l) throws Throwable {
    super.afterStoppingMainService(l);
  }
  
  /**
   * Builds a new factory on every call; the actor instance is named after the given class, and the
   * log is not attached to the current thread.
   */
  public static STLSoap coreStlSoap(Class<?> clazz, STLAction action) {
    return (STLSoap)(new STLFacSoap(
            STLType.Backend, STLDevice.SUSI, STLActor.CoreService, new STLActorInstance(SUtil.classNameFromClass(clazz)), 
            action, STLCurrentThreadPolicy.DoNotAddToCurrentThread)).instantiate();
  }

  /**
   * Returns ERROR_HANDLING_DONE only after a 500 (or the error status set before) has been sent.
   * Returns CONTINUE when there are no exceptions, or when building or sending the error fails; that failure is only logged.
   */
  public HandlerTerminationCondition handleExceptions(SusiTransactionInstance trans, boolean partialErrors) throws SException {
    // an exception has been logged, return Internal Server Error (500) with exceptionInfo in msg.
    SusiHttpTransactionInstance httpTrans = (SusiHttpTransactionInstance)trans;
    try {
      if (trans.exceptions().size() > 0) {
        if (trans.exceptions().size() > 1) {
          trans.stl().warn("handleExceptions - having multiple exceptions but only able to handle one with http, returning first one");
        }
        // HTTP allows one error response, so any exceptions after the first are dropped.
        SException exception = trans.exceptions().get(0).
                toExternalException(returnInternalExceptionInfo(), getDefaultExternalableException(), trans.stl());
        SExceptionInfoBase eInfo = exception.getInfo();
        // When internal info may not be returned, the exception is rebuilt from its info and the
        // service key alone. Info marked as not returnable is replaced by the generic
        // HttpProcessingFailed.
        if (!returnInternalExceptionInfo()) {
          if (eInfo.getExternReturnable() == SExceptionInfo.ExternalReturnable.NO) {
            trans.stl().info("The Exception Info '" + eInfo.toString() + "' is not allowed to be returned to external services, " +
                    "return generic 'HttpProcessingFailed' info");
            eInfo = SExceptionInfoSoap.HttpProcessingFailed;
          }
          exception = new SException(eInfo, getKey());
        } 
        // An error status set before (the 401 of BasicHttpAuthFilter) is kept, else 500.
        int sc = httpTrans.data().httpRsp().getStatus() >= 400 ? httpTrans.data().httpRsp().getStatus() : 500;
        trans.stl().notice("sendHttpError '" + sc + "' with message '" + exception.toString() + "'");
        httpTrans.data().httpRsp().sendError(sc, exception.toString());
        return HandlerTerminationCondition.ERROR_HANDLING_DONE;
      }
    }
    catch (Exception e) {
      trans.stl().error(e);
    }
    return HandlerTerminationCondition.CONTINUE;
  }

  /**
   * Passed to toExternalException as the fallback info.
   */
  public SExceptionInfoBase getDefaultExternalableException() {
    return SExceptionInfoWST.WST_RequestFailed;
  }

  /**
   * The List of HttpBufferProcessors of this Service
   */
  public List<HttpBufferProcessor> httpInputBufferProcessors() {
    // Returns the live list, so changes by callers apply to this service.
    return httpBufferProcessors;
  }
}
