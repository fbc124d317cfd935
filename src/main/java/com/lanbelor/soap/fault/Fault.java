package com.lanbelor.soap.fault;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM model of a SOAP 1.2 fault. Built with the add methods in schema order (code, reason, node,
 * role, detail), its document's root is the env:Fault element; the prefixes "fault" (SOAP 1.2
 * envelope) and "addressing" (WS-Addressing) are declared for QName code values. Read from a
 * response, it gives the code, reason and detail of the first fault found.
 */
public class Fault
{
  public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
  public static final String WSA_NS = "http://www.w3.org/2005/08/addressing";

  private final Document doc;
  private final Element fault;
  private FaultCode code;
  private FaultReason reason;
  private FaultDetail detail;

  public Fault() throws ParserConfigurationException
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    doc = f.newDocumentBuilder().newDocument();
    fault = doc.createElementNS(SOAP12_NS, "env:Fault");
    fault.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:env", SOAP12_NS);
    fault.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:fault", SOAP12_NS);
    fault.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:addressing", WSA_NS);
    doc.appendChild(fault);
  }

  /** Reads the first SOAP 1.2 Fault element of the document. */
  public Fault(Document soapResponse)
  {
    doc = soapResponse;
    fault = (Element) soapResponse.getElementsByTagNameNS(SOAP12_NS, "Fault").item(0);
    Element c = child(fault, "Code");
    if (c != null)
    {
      code = new FaultCode(text(child(c, "Value")));
      for (Element s = child(c, "Subcode"); s != null; s = child(s, "Subcode"))
        code.addSubcode(new FaultSubcode(text(child(s, "Value"))));
    }
    Element t = child(child(fault, "Reason"), "Text");
    if (t != null)
      reason = new FaultReason(t.getAttributeNS(XMLConstants.XML_NS_URI, "lang"), t.getTextContent());
    Element d = child(fault, "Detail");
    if (d != null)
      detail = new FaultDetail(d);
  }

  public FaultCode getCode()
  {
    return code;
  }

  public FaultReason getReason()
  {
    return reason;
  }

  public FaultDetail getDetail()
  {
    return detail;
  }

  public Document getDocument()
  {
    return doc;
  }

  public void addCode(FaultCode code)
  {
    this.code = code;
    Element parent = add(fault, "Code", null);
    add(parent, "Value", code.value);
    for (FaultSubcode s : code.subcodes)
    {
      parent = add(parent, "Subcode", null);
      add(parent, "Value", s.value);
    }
  }

  public void addReason(FaultReason reason)
  {
    this.reason = reason;
    add(add(fault, "Reason", null), "Text", reason.text).setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", reason.lang);
  }

  public void addNode(FaultNode node)
  {
    add(fault, "Node", node.value);
  }

  public void addRole(FaultRole role)
  {
    add(fault, "Role", role.value);
  }

  /** The content of a given Detail container is copied, any other element is copied as the content. */
  public void addDetail(FaultDetail detail)
  {
    Element d = detailElem();
    Element src = detail.getElement();
    if ("Detail".equals(src.getLocalName()))
    {
      for (Node n = src.getFirstChild(); n != null; n = n.getNextSibling())
        d.appendChild(doc.importNode(n, true));
    }
    else
      d.appendChild(doc.importNode(src, true));
  }

  public void addProblemAction(FaultProblemAction problemAction)
  {
    Element pa = (Element) detailElem().appendChild(doc.createElementNS(WSA_NS, "addressing:ProblemAction"));
    pa.appendChild(doc.createElementNS(WSA_NS, "addressing:Action")).setTextContent(problemAction.action);
  }

  private Element detailElem()
  {
    Element d = child(fault, "Detail");
    if (d == null)
    {
      d = add(fault, "Detail", null);
      detail = new FaultDetail(d);
    }
    return d;
  }

  private Element add(Element parent, String name, String text)
  {
    Element e = doc.createElementNS(SOAP12_NS, "env:" + name);
    if (text != null)
      e.setTextContent(text);
    return (Element) parent.appendChild(e);
  }

  /** The first child element {SOAP 1.2 envelope}name of parent, or null (also for a null parent). */
  public static Element child(Element parent, String name)
  {
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && SOAP12_NS.equals(n.getNamespaceURI()) && name.equals(n.getLocalName()))
        return (Element) n;
    return null;
  }

  private static String text(Element e)
  {
    return e == null ? null : e.getTextContent().trim();
  }
}
