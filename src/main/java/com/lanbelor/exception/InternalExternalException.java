package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.translog.log.msg.STL;

/**
 * An exception with a detailed internal part (its info, text and cause) and the info an external caller is answered
 * with, unless the service returns internal infos.
 */
public class InternalExternalException extends SException
{
  private static final long serialVersionUID = 1L;

  private final SException internal;
  private final SExceptionInfoBase external;

  public InternalExternalException(SException internal, SExceptionInfoBase external)
  {
    super(internal.getInfo(), internal.getText(), internal.getLocation(), internal);
    this.internal = internal;
    this.external = external;
  }

  @Override
  public SException toExternalException(boolean returnInternalExceptionInfo, SExceptionInfoBase defaultExternalInfo, STL l)
  {
    if (returnInternalExceptionInfo)
      return internal;
    l.info("return external info " + external + " for internal " + internal.getInfo());
    SException ex = new SException(external != null ? external : defaultExternalInfo, getLocation());
    ex.getCustomObjMap().putAll(getCustomObjMap());
    return ex;
  }
}
