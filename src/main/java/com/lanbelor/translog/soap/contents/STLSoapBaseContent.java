package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.soap.STLSoapUtil;

import jakarta.xml.soap.SOAPMessage;

/**
 * A SOAP message with its WS-Addressing MessageID and Action (null when the header has none).
 */
public class STLSoapBaseContent extends STLContent<SOAPMessage>
{
  /** Display information of an action. */
  public static class ActionInfo
  {
    private final String display;

    public ActionInfo(String display)
    {
      this.display = display;
    }

    public String getDisplay()
    {
      return display;
    }
  }

  private String msgID;
  private String soapAction;

  public STLSoapBaseContent(SOAPMessage msg, String description)
  {
    super(msg, description);
    try
    {
      msgID = STLSoapUtil.getSOAPHeaderMsgID(msg.getSOAPHeader(), false);
      soapAction = STLSoapUtil.getSOAPHeaderAction(msg.getSOAPHeader(), false);
    }
    catch (Exception e)
    {
      // a message without a readable header has no ID and no action
    }
  }

  public STLSoapBaseContent(SOAPMessage msg, String soapAction, String description)
  {
    this(msg, description);
    if (soapAction != null)
      this.soapAction = soapAction;
  }

  public String getMsgID()
  {
    return msgID;
  }

  public String getSoapAction()
  {
    return soapAction;
  }

  /** No display information is configured for actions, so this is null and callers use the action itself. */
  public ActionInfo getActionInfo()
  {
    return null;
  }

  @Override
  protected byte[] toBytes(STL stl) throws Exception
  {
    // the envelope alone: a writeTo of a multipart message would give it a new boundary, so that
    // the message written afterwards no longer matches the Content-Type already read from it
    return STLXmlElemContent.bytes(data.getSOAPPart().getEnvelope());
  }
}
