/*
 * Wraps a DOM document as log content whose bytes are the whole document written out by the
 * identity transform in STLXmlElemContent.
 */
package com.lanbelor.translog.soap.contents;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContent;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * An XML document.
 */
public class STLXmlDocContent extends STLContent<Document>
{
  public STLXmlDocContent(Document doc, String description)
  {
    super(doc, description);
  }

  @Override
  protected byte[] toBytes(STL stl) throws TransformerException
  {
    return STLXmlElemContent.bytes(data);
  }
}
