/*
 * Parses a multipart SOAP 1.2 message with attachments from a file and prints each attachment and
 * its data stream. The MIME headers from getMimeHeader are passed to the factory separately from
 * the raw stream. After the message is created, header and body are fetched to trigger parsing,
 * and then the attachments are walked in order.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.susi.soap.stream.MySharedFileInputStream;

import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPMessage;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.junit.Test;

public class SoapReaderTest {

    private MimeHeaders getMimeHeader() {
        // The boundary must match the part delimiters inside the file exactly, and start names the
        // Content-ID of the root part holding the envelope.
        String content_type = "multipart/related; boundary=\"MIMEBoundary_3b81229704d35b785d8baccc63cf2db7504b979df39a906c\"; type=\"application/xop+xml\"; start=\"<0.2b81229704d35b785d8baccc63cf2db7504b979df39a906c@apache.org>\"; start-info=\"application/soap+xml\"; action=\"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b\"";
        MimeHeaders mime_headers = new MimeHeaders();
        mime_headers.addHeader("Content-Type", content_type);
        return mime_headers;
    }

    @Test
    public void test() {
        try {
            String name = "/Users/devuser/Development2/svn/5.x.0/SSusiSoap/spiritCfg/testData/testhost.example_ba7e66a60a0a1e676b68990dfddaff07";
            MessageFactory soap12Factory = MessageFactory.newInstance("SOAP 1.2 Protocol");
            File f = new File(name);

            MimeHeaders mime_headers = getMimeHeader();
            // The stream stays open until all attachments are visited, since the message is read
            // from it after creation.
            try (MySharedFileInputStream fin = new MySharedFileInputStream(f)) {

                SOAPMessage requestMessage = soap12Factory.createMessage(mime_headers, fin);

                // force parsing of header and body
                requestMessage.getSOAPHeader();
                requestMessage.getSOAPBody();

                System.out.println("after read soapbody + header");
                Iterator it = requestMessage.getAttachments();
                while (it.hasNext()) {
                    AttachmentPart attachment = (AttachmentPart) it.next();
                    System.out.println(attachment);
                    // The stream is only opened and printed, not consumed.
                    InputStream in = attachment.getDataHandler().getInputStream();
                    System.out.println(in);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void testSAAJIssue31() throws Exception {
    }

}
