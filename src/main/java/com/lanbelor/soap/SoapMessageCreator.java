package com.lanbelor.soap;

import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.Detail;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds SAAJ messages in the parameter's protocol (SOAP 1.1 or 1.2): WS-Security tokens and
 * WS-Addressing headers from the parameter, the document's root as the single body element (taken
 * out of its document), and attachments. A SOAP 1.2 fault body put into a SOAP 1.1 message is
 * rendered as a SOAP 1.1 fault.
 */
public class SoapMessageCreator
{
  public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

  private final SoapMsgCreatorCallBack callBack;

  public SoapMessageCreator()
  {
    this(null);
  }

  public SoapMessageCreator(SoapMsgCreatorCallBack callBack)
  {
    this.callBack = callBack;
  }

  public SOAPMessage createSoap(SoapParameter p, Document body) throws SOAPException
  {
    return create(p, body, MessageFactory.newInstance(p.endpoint().protocol()).createMessage(), null);
  }

  /** A multipart/related message, also when there are no attachments (null or empty). */
  public SOAPMessage createSoapAttachment(SoapParameter p, Document body, SoapAttachment... attachments) throws SOAPException
  {
    // SAAJ writes a message without attachments as a plain envelope, but keeps an XOP package
    // (MTOM) multipart: so the message is read from an XOP package holding an empty envelope.
    MessageFactory f = MessageFactory.newInstance(p.endpoint().protocol());
    SOAPMessage empty = f.createMessage();
    empty.saveChanges();
    String type = empty.getMimeHeaders().getHeader("Content-Type")[0].split(";")[0].trim();
    String boundary = "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "");
    MimeHeaders h = new MimeHeaders();
    h.addHeader("Content-Type", "multipart/related; boundary=\"" + boundary + "\"; type=\"application/xop+xml\"; start=\"<root.message@lanbelor>\"; start-info=\"" + type + "\"");
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"" + type + "\"\r\nContent-ID: <root.message@lanbelor>\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      empty.writeTo(out);
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      return create(p, body, f.createMessage(h, new ByteArrayInputStream(out.toByteArray())), attachments);
    }
    catch (IOException e)
    {
      throw new SOAPException(e);
    }
  }

  private SOAPMessage create(SoapParameter p, Document body, SOAPMessage msg, SoapAttachment[] attachments) throws SOAPException
  {
    SoapEndpoint ep = p.endpoint();
    SOAPHeader header = msg.getSOAPHeader();
    Element[] tokens = ep instanceof SoapSecurityEndpoint ? ((SoapSecurityEndpoint) ep).tokens() : null;
    if (tokens != null)
    {
      SOAPElement security = header.addHeaderElement(new QName(WSSE_NS, "Security", "wsse"));
      for (Element t : tokens)
        if (t != null)
          security.appendChild(security.getOwnerDocument().importNode(t, true));
    }
    addressing(header, "To", ep.address(), false);
    addressing(header, "Action", p.action(), false);
    addressing(header, "MessageID", p.messageID(), false);
    addressing(header, "RelatesTo", p.relatesTo(), false);
    addressing(header, "From", p.from(), true);

    SOAPBody sb = msg.getSOAPBody();
    Element root = body.getDocumentElement();
    if (SOAPConstants.SOAP_1_1_PROTOCOL.equals(ep.protocol()) && Fault.SOAP12_NS.equals(root.getNamespaceURI()) && "Fault".equals(root.getLocalName()))
      addFault1_1(sb, root);
    else
      sb.addDocument(body);

    if (attachments != null)
    {
      for (SoapAttachment a : attachments)
      {
        AttachmentPart part = msg.createAttachmentPart(a.dataHandler());
        part.setContentType(a.contentType());
        part.setContentId(a.contentId());
        msg.addAttachmentPart(part);
      }
    }
    // Changes are not saved here: SAAJ would then write the saved content, not later changes.
    if (callBack != null)
      callBack.soapMessageCreated(msg);
    return msg;
  }

  /** Adds wsa:name holding the text, or an endpoint reference to it, unless the text is null. */
  private static void addressing(SOAPHeader header, String name, String text, boolean epr) throws SOAPException
  {
    if (text == null)
      return;
    SOAPElement e = header.addHeaderElement(new QName(Fault.WSA_NS, name, "wsa"));
    (epr ? e.addChildElement("Address", "wsa") : e).addTextNode(text);
  }

  /**
   * SOAP 1.1 rendering of a SOAP 1.2 fault. The faultcode is the innermost subcode (e.g.
   * wsa:ActionNotSupported, as the WS-Addressing SOAP 1.1 binding does), a code without namespace
   * being qualified with the envelope namespace; without subcode Sender/Receiver become Client/Server.
   * The Role, else the Node, becomes the faultactor; the Detail content is copied.
   */
  private static void addFault1_1(SOAPBody sb, Element f) throws SOAPException
  {
    SOAPFault sf = sb.addFault();
    Element code = Fault.child(f, "Code");
    Element value = Fault.child(code, "Value");
    for (Element s = Fault.child(code, "Subcode"); s != null; s = Fault.child(s, "Subcode"))
      value = Fault.child(s, "Value");
    if (value != null)
    {
      String q = value.getTextContent().trim();
      int i = q.indexOf(':');
      String local = q.substring(i + 1);
      String ns = value.lookupNamespaceURI(i < 0 ? null : q.substring(0, i));
      if (ns == null || Fault.SOAP12_NS.equals(ns))
        sf.setFaultCode(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Sender".equals(local) ? "Client" : "Receiver".equals(local) ? "Server" : local, sb.getPrefix()));
      else
        sf.setFaultCode(new QName(ns, local, q.substring(0, i)));
    }
    Element text = Fault.child(Fault.child(f, "Reason"), "Text");
    if (text != null)
      sf.setFaultString(text.getTextContent());
    Element actor = Fault.child(f, "Role") != null ? Fault.child(f, "Role") : Fault.child(f, "Node");
    if (actor != null)
      sf.setFaultActor(actor.getTextContent());
    Element detail = Fault.child(f, "Detail");
    if (detail != null)
    {
      Detail d = sf.addDetail();
      for (Node n = detail.getFirstChild(); n != null; n = n.getNextSibling())
        d.appendChild(d.getOwnerDocument().importNode(n, true));
    }
  }
}
