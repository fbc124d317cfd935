package com.lanbelor.xml.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Dumps DOM elements to bytes.
 */
public class XmlDumpUtil
{
  /** The element as a standalone UTF-8 XML document, with the namespaces it uses declared. */
  public static byte[] elemToByteA(Element elem) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XmlSerializer().serialize(elem, out);
    return out.toByteArray();
  }
}
