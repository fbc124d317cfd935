package com.lanbelor.translog.soap.contents;

import jakarta.xml.soap.SOAPMessage;

/**
 * A SOAP message as text; with snapshot true the text is taken at once, so later changes of the message do not
 * show.
 */
public class STLSoapTxtContent extends STLSoapBaseContent
{
  public STLSoapTxtContent(SOAPMessage msg, String description, boolean snapshot)
  {
    super(msg, description);
    if (snapshot)
      try
      {
        cachedData(null);
      }
      catch (Exception e)
      {
        // left to the first cachedData call, which reports it
      }
  }
}
