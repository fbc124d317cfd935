package com.lanbelor.translog.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Reads values of SOAP messages by simple paths of local names separated by '/', starting at the Envelope, e.g.
 * "Envelope/Body/Order/Id" (a leading '/' is allowed).
 */
public class SimpleXMLReader
{
  /** The text of the first element on the path, or null when there is none. */
  public String getSinglePathValue(String path, SOAPMessage msg) throws SOAPException
  {
    String[] steps = path.replaceFirst("^/", "").split("/");
    Element e = msg.getSOAPPart().getEnvelope();
    if (!steps[0].equals(e.getLocalName()))
      return null;
    for (int i = 1; i < steps.length && e != null; i++)
      e = STLSoapUtil.getFistChildElem(e, java.util.regex.Pattern.quote(steps[i]));
    return e == null ? null : e.getTextContent();
  }
}
