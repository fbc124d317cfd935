/*
 * Manual check that parses a multipart SOAP 1.2 message from a fixed file and prints its
 * attachments. getMimeHeader supplies the Content-Type that SAAJ needs to split the file into
 * parts. test catches and prints every failure, so it never throws.
 */
package com.lanbelor.susi.http;

import com.lanbelor.susi.soap.stream.MySharedFileInputStream;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPMessage;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

public class SoapReaderTest {
  
  private MimeHeaders getMimeHeader() 
  {
        // The boundary and start values must match the parts in the file, or the message cannot be
        // split.
        String content_type = "multipart/related; boundary=\"MIMEBoundary_3b81229704d35b785d8baccc63cf2db7504b979df39a906c\"; type=\"application/xop+xml\"; start=\"<0.2b81229704d35b785d8baccc63cf2db7504b979df39a906c@apache.org>\"; start-info=\"application/soap+xml\"; action=\"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b\"";
        MimeHeaders mime_headers = new MimeHeaders();
        mime_headers.addHeader("Content-Type", content_type);
        return mime_headers;
  }
  
  public void test()
  {
  try {
    String name = "/tmp/test/testhost.example_ba7e66a60a0a1e676b68990dfddaff07";
    
    /*SOAP 1.2*/ 
    MessageFactory soap12Factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
    
    File f = new File(name);
    
    MimeHeaders mime_headers = getMimeHeader();
    // The stream closes when this block ends, so all attachment access stays inside it.
    try (MySharedFileInputStream fin = new MySharedFileInputStream(f)) {
      SOAPMessage requestMessage = soap12Factory.createMessage(mime_headers, fin);
    
      // The results are discarded; these calls only check that header and body can be read before
      // the message is printed.
      requestMessage.getSOAPHeader();
      requestMessage.getSOAPBody();
      System.out.println("after read soapbody + header");
    
      Iterator it =requestMessage.getAttachments();
      while(it.hasNext()) {
        AttachmentPart o = (AttachmentPart)it.next();
        System.out.println(o);
        // Prints the stream object itself, not the attachment's bytes.
        InputStream in = o.getDataHandler().getInputStream();
        System.out.println(in);
      }
    }
  
  }catch(Exception e) {
    e.printStackTrace();
  }
  }
  
  /**
   * Empty; it does nothing.
   */
  public static void testSAAJIssue31() throws Exception
  {
  }
}
