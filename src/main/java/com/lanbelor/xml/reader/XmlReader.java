package com.lanbelor.xml.reader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads XML into new namespace-aware DOM documents.
 */
public class XmlReader
{
  private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

  static
  {
    FACTORY.setNamespaceAware(true);
  }

  /**
   * A new document whose root is a deep copy of the element. Namespace declarations in scope at the element
   * (declared on its ancestors) are declared on the copy, so prefixes used in content stay bound.
   */
  public Document read(Element elem) throws ParserConfigurationException
  {
    Document doc = builder().newDocument();
    Element copy = (Element) doc.importNode(elem, true);
    for (Node n = elem.getParentNode(); n instanceof Element; n = n.getParentNode())
    {
      NamedNodeMap attrs = n.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Attr a = (Attr) attrs.item(i);
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !copy.hasAttributeNS(a.getNamespaceURI(), a.getLocalName()))
        {
          copy.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
        }
      }
    }
    doc.appendChild(copy);
    return doc;
  }

  public Document read(byte[] xml) throws SAXException, IOException, ParserConfigurationException
  {
    return builder().parse(new ByteArrayInputStream(xml));
  }

  public Document read(InputStream in) throws SAXException, IOException, ParserConfigurationException
  {
    return builder().parse(in);
  }

  public Document read(File file) throws SAXException, IOException, ParserConfigurationException
  {
    return builder().parse(file);
  }

  private static DocumentBuilder builder() throws ParserConfigurationException
  {
    synchronized (FACTORY)
    {
      return FACTORY.newDocumentBuilder();
    }
  }
}
