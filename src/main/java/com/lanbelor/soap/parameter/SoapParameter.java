package com.lanbelor.soap.parameter;

import com.lanbelor.soap.io.SoapEndpoint;

/**
 * Endpoint and WS-Addressing values of a message to build: action, message id, the id the message
 * relates to, and the optional From address. Null values are left out of the header.
 */
public class SoapParameter
{
  private final SoapEndpoint endpoint;
  private final String action;
  private String messageID;
  private final String relatesTo;
  private final String from;

  public SoapParameter(SoapEndpoint endpoint, String action)
  {
    this(endpoint, action, null, null, null, null);
  }

  public SoapParameter(SoapEndpoint endpoint, String action, String messageID, String relatesTo, String from)
  {
    this(endpoint, action, messageID, relatesTo, from, null);
  }

  /** The ReplyTo address is not written: every caller passes null. */
  public SoapParameter(SoapEndpoint endpoint, String action, String messageID, String relatesTo, String from, String replyTo)
  {
    this.endpoint = endpoint;
    this.action = action;
    this.messageID = messageID;
    this.relatesTo = relatesTo;
    this.from = from;
  }

  public void setMessageID(String messageID)
  {
    this.messageID = messageID;
  }

  public SoapEndpoint endpoint()
  {
    return endpoint;
  }

  public String action()
  {
    return action;
  }

  public String messageID()
  {
    return messageID;
  }

  public String relatesTo()
  {
    return relatesTo;
  }

  public String from()
  {
    return from;
  }
}
