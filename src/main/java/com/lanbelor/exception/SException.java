package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfoBase;
import com.lanbelor.translog.log.msg.STL;

import java.util.HashMap;
import java.util.Map;

/**
 * The exception of the SUSI layers: an info (code, text, level, flags), the text of this occurrence (may be null)
 * and the location it was raised at. Its message reads "[code] info text - text (location)".
 */
public class SException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final SExceptionInfoBase info;
  private final String text;
  private final String location;
  private final Map<String, Object> customObjMap = new HashMap<>();

  public SException(SExceptionInfoBase info, String location)
  {
    this(info, null, location, null);
  }

  public SException(SExceptionInfoBase info, String text, String location)
  {
    this(info, text, location, null);
  }

  public SException(SExceptionInfoBase info, String location, Throwable cause)
  {
    this(info, null, location, cause);
  }

  public SException(SExceptionInfoBase info, String text, String location, Throwable cause)
  {
    super(info + (text != null ? " - " + text : "") + " (" + location + ")", cause);
    this.info = info;
    this.text = text;
    this.location = location;
  }

  public SExceptionInfoBase getInfo()
  {
    return info;
  }

  public String getText()
  {
    return text;
  }

  public String getLocation()
  {
    return location;
  }

  /** Objects handed along with the exception, such as the "SoapFaultDetailElement" of a SOAP fault. */
  public Map<String, Object> getCustomObjMap()
  {
    return customObjMap;
  }

  /** Writes the exception, with its stack trace, to the log at the level of its info. */
  public void log(STL l)
  {
    l.log(info.getLevel(), this);
  }

  /**
   * The exception to answer an external caller with. A plain SException is its own external form; callers replace
   * infos that are not externally returnable themselves.
   */
  public SException toExternalException(boolean returnInternalExceptionInfo, SExceptionInfoBase defaultExternalInfo, STL l)
  {
    return this;
  }
}
