/*
 * Wraps a DOM element as log content and holds the identity-transform serialization that the
 * document and SOAP content classes also call for their bytes.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML element.
 */
public class STLXmlElemContent extends STLContent<Element>
{
  public STLXmlElemContent(Element elem, String description)
  {
    super(elem, description);
  }

  @Override
  protected byte[] toBytes(STL stl) throws TransformerException
  {
    return bytes(data);
  }

  /**
   * Creates a new TransformerFactory and identity Transformer on each call, so calls share no
   * transformer; any DOM node can be passed, and the output uses the transformer's default output
   * properties.
   */
  static byte[] bytes(Node node) throws TransformerException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
    return out.toByteArray();
  }
}
