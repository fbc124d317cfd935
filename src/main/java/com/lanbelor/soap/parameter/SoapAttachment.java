package com.lanbelor.soap.parameter;

import jakarta.activation.DataHandler;

/**
 * A MIME part to attach to a SOAP message. The long form names the body element {ns}localName that
 * the part belongs to; with xopInclude set, that element gets an xop:Include referencing the part.
 */
public class SoapAttachment
{
  private final DataHandler dataHandler;
  private final String contentType;
  private final String contentId;
  private final String elemNS;
  private final String elemName;
  private final boolean xopInclude;

  public SoapAttachment(DataHandler dataHandler, String contentType, String contentId)
  {
    this(dataHandler, contentType, contentId, null, null, false);
  }

  public SoapAttachment(DataHandler dataHandler, String contentType, String contentId, String elemNS, String elemName, boolean xopInclude)
  {
    this.dataHandler = dataHandler;
    this.contentType = contentType;
    this.contentId = contentId;
    this.elemNS = elemNS;
    this.elemName = elemName;
    this.xopInclude = xopInclude;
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

  public String elemNS()
  {
    return elemNS;
  }

  public String elemName()
  {
    return elemName;
  }

  public boolean xopInclude()
  {
    return xopInclude;
  }
}
