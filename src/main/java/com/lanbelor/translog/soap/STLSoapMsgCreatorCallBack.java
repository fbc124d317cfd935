/*
 * Intercepts each SOAP message as it is created, optionally records its text in the given SOAP log
 * as TRACE content, then passes the message to a further callback if one was given.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.soap.SoapMsgCreatorCallBack;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLSoapTxtContent;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

/**
 * Logs each created SOAP message (as a TRACE content, when logCreated) and hands it on to an optional delegate.
 */
public class STLSoapMsgCreatorCallBack implements SoapMsgCreatorCallBack
{
  private final STLSoap stl;
  private final boolean logCreated;
  /**
   * May be null; then created messages go no further.
   */
  private final SoapMsgCreatorCallBack delegate;

  public STLSoapMsgCreatorCallBack(STLSoap stl, boolean logCreated, SoapMsgCreatorCallBack delegate)
  {
    this.stl = stl;
    this.logCreated = logCreated;
    this.delegate = delegate;
  }

  @Override
  public void soapMessageCreated(SOAPMessage msg) throws SOAPException
  {
    // Checking the log's content threshold first avoids building text content unless TRACE content
    // is enabled.
    if (logCreated && stl.shouldLog().traceContent())
      stl.addContent(STLLevel.TRACE, new STLSoapTxtContent(msg, "SoapCreated", true));
    // The delegate is called even when logging is off, and a SOAPException it throws reaches the
    // caller.
    if (delegate != null)
      delegate.soapMessageCreated(msg);
  }
}
