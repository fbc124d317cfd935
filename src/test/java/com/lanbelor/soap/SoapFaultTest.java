/*
 * Builds Fault documents with the helpers and renders them through SoapMessageCreator into a SOAP
 * 1.1 or 1.2 message, then inspects the result with the SAAJ SOAPFault API. One Fault becomes
 * Code, Subcode and a problem-action detail in 1.2, and faultcode, faultstring and faultactor in
 * 1.1. testFaultReadBack parses a rendered fault back into a Fault and carries its detail into a
 * new one.
 */
package com.lanbelor.soap;

import com.lanbelor.soap.fault.Fault;
import com.lanbelor.soap.fault.FaultCode;
import com.lanbelor.soap.fault.FaultDetail;
import com.lanbelor.soap.fault.FaultProblemAction;
import com.lanbelor.soap.fault.FaultReason;
import com.lanbelor.soap.fault.FaultRole;
import com.lanbelor.soap.fault.FaultSubcode;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapParameter;

import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Faults are rendered in the SOAP version of the message they are put in, and read back by code.
 */
public class SoapFaultTest {

	/**
	 * The asserted QNames show that the "addressing:" prefix of a subcode resolves to this
	 * namespace.
	 */
	private static final String WSA = "http://www.w3.org/2005/08/addressing";
	private static final String ACTION = "urn:unknown:action";

	/**
	 * Builds a fault for an unknown action: a Sender code with an addressing subcode, a reason
	 * naming the action, and the action as problem-action detail.
	 */
	private static Fault actionNotSupported() throws Exception {
		Fault fault = new Fault();
		FaultCode code = new FaultCode("fault:Sender");
		code.addSubcode(new FaultSubcode("addressing:ActionNotSupported"));
		fault.addCode(code);
		fault.addReason(new FaultReason("en-US", "The [" + ACTION + "] cannot be processed at the receiver"));
		fault.addProblemAction(new FaultProblemAction(ACTION));
		return fault;
	}

	/**
	 * The flag decides whether the Receiver code carries the unprefixed subcode, which in turn
	 * decides the SOAP 1.1 faultcode.
	 */
	private static Fault susiFault(boolean subcode) throws Exception {
		Fault fault = new Fault();
		FaultCode code = new FaultCode("fault:Receiver");
		if (subcode)
			code.addSubcode(new FaultSubcode("SUSI-042"));
		fault.addCode(code);
		fault.addReason(new FaultReason("en-US", "Processing failed"));
		fault.addRole(new FaultRole("TestSoapService"));
		return fault;
	}

	private static SOAPFault render(Fault fault, String protocol) throws Exception {
		// The protocol chooses the envelope version; the second argument is the WS-Addressing
		// fault action.
		SoapParameter p = new SoapParameter(new SoapEndpoint("http://requester", protocol), WSA + "/fault");
		SOAPMessage msg = new SoapMessageCreator().createSoap(p, fault.getDocument());
		return msg.getSOAPBody().getFault();
	}

	private static String problemAction(SOAPFault f) {
		// Reads the first wsa:Action element under the detail.
		return f.getDetail().getElementsByTagNameNS(WSA, "Action").item(0).getTextContent();
	}

	@Test
	public void testFaultInSoap12() throws Exception {
		SOAPFault f = render(actionNotSupported(), SOAPConstants.SOAP_1_2_PROTOCOL);
		Assert.assertEquals(SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE, f.getNamespaceURI());
		Assert.assertEquals(SOAPConstants.SOAP_SENDER_FAULT, f.getFaultCodeAsQName());
		Assert.assertEquals(new QName(WSA, "ActionNotSupported"), f.getFaultSubcodes().next());
		Assert.assertEquals(ACTION, problemAction(f));
	}

	@Test
	public void testFaultInSoap11() throws Exception {
		SOAPFault f = render(actionNotSupported(), SOAPConstants.SOAP_1_1_PROTOCOL);
		Assert.assertEquals(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, f.getNamespaceURI());
		Assert.assertNotNull(f.getElementsByTagName("faultcode").item(0));
		// SOAP 1.1 has no subcodes, so the subcode becomes the faultcode and Sender disappears.
		Assert.assertEquals(new QName(WSA, "ActionNotSupported"), f.getFaultCodeAsQName());
		Assert.assertEquals("The [" + ACTION + "] cannot be processed at the receiver", f.getFaultString());
		Assert.assertEquals(ACTION, problemAction(f));

		// a SUSI code without namespace is qualified by the envelope; without subcode Receiver is Server
		f = render(susiFault(true), SOAPConstants.SOAP_1_1_PROTOCOL);
		Assert.assertEquals(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "SUSI-042"), f.getFaultCodeAsQName());
		// The role is rendered as faultactor.
		Assert.assertEquals("TestSoapService", f.getFaultActor());
		f = render(susiFault(false), SOAPConstants.SOAP_1_1_PROTOCOL);
		Assert.assertEquals(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"), f.getFaultCodeAsQName());
	}

	@Test
	public void testFaultReadBack() throws Exception {
		Fault sent = susiFault(true);
		// Created in the fault's own document, so it can be added without importing it.
		Element detail = sent.getDocument().createElementNS("urn:x", "x:errorcode");
		detail.setTextContent("SUSI-042");
		sent.addDetail(new FaultDetail(detail));
		SOAPFault f = render(sent, SOAPConstants.SOAP_1_2_PROTOCOL);

		Fault received = new Fault(f.getOwnerDocument());
		// The code value read back is the subcode text, not Receiver.
		Assert.assertEquals("SUSI-042", received.getCode().getValue());
		Assert.assertEquals("Processing failed", received.getReason().getValue());
		Assert.assertEquals("errorcode", received.getDetail().getElement().getFirstChild().getLocalName());

		// a received detail is carried on as the content of a new fault's detail
		Fault forwarded = susiFault(true);
		forwarded.addDetail(received.getDetail());
		Element d = Fault.child(forwarded.getDocument().getDocumentElement(), "Detail");
		// Counting all child nodes means an extra wrapper element or a text node would fail here.
		Assert.assertEquals(1, d.getChildNodes().getLength());
		Assert.assertEquals("errorcode", d.getFirstChild().getLocalName());
	}
}
