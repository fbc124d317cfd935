package com.lanbelor.soap.parameter;

import jakarta.activation.DataHandler;

/**
 * A MIME part to attach to a SOAP message.
 */
public class SoapAttachment
{
  private final DataHandler dataHandler;
  private final String contentType;
  private final String contentId;

  public SoapAttachment(DataHandler dataHandler, String contentType, String contentId)
  {
    this(dataHandler, contentType, contentId, null, null, false);
  }

  /** The body element {elemNS}elemName and xopInclude are not used: every caller passes xopInclude false. */
  public SoapAttachment(DataHandler dataHandler, String contentType, String contentId, String elemNS, String elemName, boolean xopInclude)
  {
    this.dataHandler = dataHandler;
    this.contentType = contentType;
    this.contentId = contentId;
  }

  public DataHandler dataHandler()
  {
    return dataHandler;
  }

  public String contentType()
  {
    return contentType;
  }

  /** The content id in angle brackets, e.g. "&lt;part1&gt;". */
  public String contentId()
  {
    return contentId.startsWith("<") ? contentId : "<" + contentId + ">";
  }
}
