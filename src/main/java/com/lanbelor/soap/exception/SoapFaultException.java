package com.lanbelor.soap.exception;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP fault received from a remote service: its code, reason and detail element.
 */
public class SoapFaultException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final String code;
  private final String reason;
  private Element detail;

  public SoapFaultException(String code, String reason)
  {
    super(code + ": " + reason);
    this.code = code;
    this.reason = reason;
  }

  public String getCode()
  {
    return code;
  }

  public String getReason()
  {
    return reason;
  }

  public Element getDetail()
  {
    return detail;
  }

  public void setDetail(Element detail)
  {
    this.detail = detail;
  }

  /** The whole response is not kept: nothing reads it. */
  public void setSoapDocument(Document soapDocument)
  {
  }
}
