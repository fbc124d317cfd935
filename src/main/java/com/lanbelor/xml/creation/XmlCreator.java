/*
 * Makes empty namespace-aware DOM documents with a namespaced root, or parses XML bytes into a
 * document by handing them to XmlReader.
 */
package com.lanbelor.xml.creation;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.lanbelor.xml.reader.XmlReader;

/**
 * Creates namespace-aware DOM documents.
 */
public class XmlCreator
{
  /** A document with the unprefixed root element in the namespace (declared on the root as default namespace). */
  public static Document createDocumentWithNS(String rootLocalName, String nsURI) throws ParserConfigurationException
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().newDocument();
    Element root = doc.createElementNS(nsURI, rootLocalName);
    // createElementNS only records the URI on the element; this xmlns attribute puts the
    // default-namespace declaration into the tree, so a serializer that adds no missing
    // declarations still writes it.
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE, nsURI);
    doc.appendChild(root);
    return doc;
  }

  public static Document createDocument(byte[] xml) throws SAXException, IOException, ParserConfigurationException
  {
    // Each call makes a new XmlReader, which takes a fresh builder from its shared namespace-aware
    // factory.
    return new XmlReader().read(xml);
  }
}
