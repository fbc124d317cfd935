package com.lanbelor.translog.soap;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Turns SOAP 1.2 messages into bytes and back, e.g. for queues. The bytes are optionally the MIME headers ("Name:
 * value" lines, then an empty line), then the message as written by SAAJ; attachments need the Content-Type header.
 */
public class SoapSerializer_12
{
  private final STLSoap stl;

  public SoapSerializer_12(STLSoap stl)
  {
    this.stl = stl;
  }

  /**
   * @param saveChanges not used: the message is written as it is (callers pass false)
   * @param withMimeHeaders write the MIME headers before the message
   */
  public byte[] serialize(SOAPMessage msg, boolean saveChanges, boolean withMimeHeaders) throws SOAPException, IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (withMimeHeaders)
    {
      for (Iterator<MimeHeader> it = msg.getMimeHeaders().getAllHeaders(); it.hasNext();)
      {
        MimeHeader h = it.next();
        out.write((h.getName() + ": " + h.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
      }
      out.write('\n');
    }
    msg.writeTo(out);
    stl.trace("serialized SOAP message, " + out.size() + " bytes");
    return out.toByteArray();
  }

  /** Reads bytes written by serialize; without MIME headers the message must be a plain envelope. */
  public SOAPMessage deserialize(byte[] data) throws SOAPException, IOException
  {
    MimeHeaders headers = new MimeHeaders();
    int pos = 0;
    if (data.length > 0 && data[0] != '<')
      while (pos < data.length)
      {
        int end = pos;
        while (end < data.length && data[end] != '\n')
          end++;
        String line = new String(data, pos, end - pos, StandardCharsets.UTF_8);
        pos = end + 1;
        if (line.isEmpty())
          break;
        int colon = line.indexOf(':');
        headers.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
    if (headers.getHeader("Content-Type") == null)
      headers.addHeader("Content-Type", SOAPConstants.SOAP_1_2_CONTENT_TYPE);
    stl.trace("deserialize SOAP message, " + data.length + " bytes");
    return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(headers,
        new ByteArrayInputStream(data, pos, data.length - pos));
  }
}
