package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a DOM document or element as XML (Xerces serializer, namespace declarations added where missing).
 */
public class XmlSerializer
{
  /** Writes with the default format: UTF-8, XML declaration, no indentation. */
  public void serialize(Node node, OutputStream out) throws IOException
  {
    serialize(node, out, new OutputFormat());
  }

  public void serialize(Node node, OutputStream out, OutputFormat format) throws IOException
  {
    XMLSerializer serializer = new XMLSerializer(out, format);
    serializer.setNamespaces(true);
    if (node instanceof Document)
    {
      serializer.serialize((Document) node);
    }
    else
    {
      serializer.serialize((Element) node);
    }
  }
}
