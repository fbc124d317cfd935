package com.lanbelor.translog.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads WS-Addressing headers and single elements of SOAP messages. With mandatory true a missing value throws a
 * SOAPException, otherwise it gives null.
 */
public final class STLSoapUtil
{
  public static final String WSA_NS = "http://www.w3.org/2005/08/addressing";

  private STLSoapUtil()
  {
  }

  public static String getSOAPHeaderMsgID(SOAPHeader header, boolean mandatory) throws SOAPException, IOException
  {
    return headerValue(header, "MessageID", mandatory);
  }

  public static String getSOAPHeaderAction(SOAPHeader header, boolean mandatory) throws SOAPException, IOException
  {
    return headerValue(header, "Action", mandatory);
  }

  public static String getSOAPHeaderRelatesTo(SOAPHeader header, boolean mandatory) throws SOAPException, IOException
  {
    return headerValue(header, "RelatesTo", mandatory);
  }

  public static String getSOAPHeaderTO(SOAPHeader header, boolean mandatory) throws SOAPException, IOException
  {
    return headerValue(header, "To", mandatory);
  }

  /** The trimmed text of the WS-Addressing header element. */
  private static String headerValue(SOAPHeader header, String name, boolean mandatory) throws SOAPException, IOException
  {
    Element e = header == null ? null : getSingleElem(WSA_NS, name, header, false, false);
    if (e == null && mandatory)
      throw new SOAPException("mandatory WS-Addressing header '" + name + "' not found");
    return e == null ? null : e.getTextContent().trim();
  }

  /**
   * The single child element of a SOAP Body (or of the Body of an Envelope). No child gives null, or throws when
   * mandatory; several children throw.
   */
  public static Element getSingleBodyRootElem(Element bodyOrEnvelope, boolean mandatory) throws SOAPException
  {
    Element body = bodyOrEnvelope;
    if ("Envelope".equals(bodyOrEnvelope.getLocalName()))
    {
      body = getFistChildElem(bodyOrEnvelope, "Body");
      if (body == null)
        throw new SOAPException("SOAP Envelope without Body");
    }
    List<Element> childs = childElems(body);
    if (childs.size() > 1)
      throw new SOAPException("SOAP Body has " + childs.size() + " root elements");
    if (childs.isEmpty() && mandatory)
      throw new SOAPException("SOAP Body is empty");
    return childs.isEmpty() ? null : childs.get(0);
  }

  public static Element getBodyRootElem(SOAPMessage msg) throws SOAPException, IOException
  {
    return getSingleBodyRootElem(msg.getSOAPBody(), true);
  }

  /**
   * The single element with the local name (and namespace, when ns is not null) among the children of parent, or
   * with deep among all its descendants. Several matches throw.
   */
  public static Element getSingleElem(String ns, String localName, Element parent, boolean deep, boolean mandatory) throws SOAPException,
      IOException
  {
    List<Element> found = new ArrayList<>();
    collect(parent, ns, localName, deep, found);
    if (found.size() > 1)
      throw new SOAPException("element " + ns + ":" + localName + " found " + found.size() + " times");
    if (found.isEmpty() && mandatory)
      throw new SOAPException("mandatory element " + ns + ":" + localName + " not found");
    return found.isEmpty() ? null : found.get(0);
  }

  public static String getSingleElemTextContent(String ns, String localName, Element parent, boolean deep, boolean mandatory)
      throws SOAPException, IOException
  {
    Element e = getSingleElem(ns, localName, parent, deep, mandatory);
    return e == null ? null : e.getTextContent();
  }

  /** The first child element whose local name matches the regular expression, or null. */
  public static Element getFistChildElem(Element parent, String nameRegex)
  {
    for (Element e : childElems(parent))
      if (localName(e).matches(nameRegex))
        return e;
    return null;
  }

  private static void collect(Element parent, String ns, String localName, boolean deep, List<Element> found)
  {
    for (Element e : childElems(parent))
    {
      if (localName.equals(localName(e)) && (ns == null || ns.equals(e.getNamespaceURI())))
        found.add(e);
      if (deep)
        collect(e, ns, localName, true, found);
    }
  }

  private static List<Element> childElems(Element parent)
  {
    List<Element> l = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element e)
        l.add(e);
    return l;
  }

  private static String localName(Element e)
  {
    return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
  }
}
