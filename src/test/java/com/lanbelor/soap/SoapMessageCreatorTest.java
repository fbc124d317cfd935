/*
 * Builds messages with SoapMessageCreator from a SoapParameter and a one-element body, writes each
 * one to bytes and parses it again, so the checks see the serialized form. One test reads the
 * WS-Addressing headers taken from the parameter. The other checks that createSoapAttachment gives
 * multipart output both with and without an attachment.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.io.SoapSecurityEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;

import jakarta.activation.DataHandler;
import jakarta.xml.soap.AttachmentPart;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Messages carry the addressing headers, the body root and, as multipart, the attachments.
 */
public class SoapMessageCreatorTest {

	private static final String WSA = "http://www.w3.org/2005/08/addressing";

	/**
	 * The root's local name SyncFileRsp is what the tests expect as the first child of the body.
	 */
	private static Document body() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().newDocument();
		Element root = doc.createElementNS("urn:sync", "s:SyncFileRsp");
		doc.appendChild(root);
		return doc;
	}

	private static String header(SOAPMessage m, String name) throws Exception {
		return m.getSOAPHeader().getElementsByTagNameNS(WSA, name).item(0).getTextContent();
	}

	private static SOAPMessage reread(SOAPMessage m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		// Passes the original MIME headers, whose Content-Type tells the factory how to parse the
		// bytes, including a multipart boundary.
		return MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(m.getMimeHeaders(), new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void testHeadersAndBody() throws Exception {
		// The cast picks the constructor that takes an Element. The fourth argument is the id of
		// the request, sent as RelatesTo, while setMessageID supplies MessageID.
		SoapParameter p = new SoapParameter(new SoapSecurityEndpoint("http://to", SOAPConstants.SOAP_1_2_PROTOCOL, (Element) null), "urn:act", null, "uuid:RQ", null);
		p.setMessageID("uuid:RSP");
		SOAPMessage m = reread(new SoapMessageCreator().createSoap(p, body()));
		Assert.assertEquals("http://to", header(m, "To"));
		Assert.assertEquals("urn:act", header(m, "Action"));
		Assert.assertEquals("uuid:RSP", header(m, "MessageID"));
		Assert.assertEquals("uuid:RQ", header(m, "RelatesTo"));
		Assert.assertEquals("SyncFileRsp", m.getSOAPBody().getFirstChild().getLocalName());
	}

	@Test
	public void testMultipart() throws Exception {
		SoapParameter p = new SoapParameter(new SoapSecurityEndpoint("http://to", SOAPConstants.SOAP_1_2_PROTOCOL, (Element) null), "urn:act", null, null, null);
		SOAPMessage m = new SoapMessageCreator().createSoapAttachment(p, body());
		// stays multipart when its attachments are counted (as the log does) and the changes saved
		Assert.assertEquals(0, m.countAttachments());
		m.saveChanges();
		// Read after saveChanges, which updates the MIME headers of a SAAJ message.
		Assert.assertTrue(m.getMimeHeaders().getHeader("Content-Type")[0].toLowerCase().startsWith("multipart/related"));
		Assert.assertEquals("SyncFileRsp", reread(m).getSOAPBody().getFirstChild().getLocalName());

		SoapAttachment a = new SoapAttachment(new DataHandler("abc", "text/plain"), "text/plain", "dir/a.txt");
		m = reread(new SoapMessageCreator().createSoapAttachment(p, body(), a));
		AttachmentPart part = m.getAttachments().next();
		// The attachment's name becomes the content ID inside angle brackets, with its slash kept.
		Assert.assertEquals("<dir/a.txt>", part.getContentId());
		// The raw bytes are exactly the text given to the DataHandler.
		Assert.assertEquals("abc", new String(part.getRawContentBytes()));
	}
}
