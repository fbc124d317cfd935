/*
 * Always ends processing by throwing an SException built from the "level", "text" and "code"
 * attributes, which are read once in classLoaded; execute never returns normally.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.obj.STLLevel;

public class ThrowSoapFaultHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

  private SExceptionInfo info = null;

  @Override
  public void classLoaded() throws CodeSystemException {
    super.classLoaded();
    // All three attributes are required, and "level" must be the exact name of an STLLevel
    // constant or valueOf throws.
    info = new SExceptionInfo(
        STLLevel.valueOf(handler().getAttrValNotNull("level"))
      , handler().getAttrValNotNull("text")
      , handler().getAttrValNotNull("code")
    );
  }

  @Override
  public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
    // "textException" is read on each call; when it is set, it is added as the exception's text,
    // otherwise the exception carries only the info and the hierarchy description.
    String textE = handler().getAttrVal("textException");
    if (textE != null) {
      throw new SException(info, textE, handler().buildCfgHierarchyInfo());
    }
    throw new SException(info, handler().buildCfgHierarchyInfo());
  }
}
