/*
 * Drives the SOAP service configured as TestSoapService end to end. Each test builds a raw HTTP
 * request as bytes, passes it with a mock response to the server's doPost, and checks the decoded
 * reply text and its Content-Type. setUpBeforeClass must run first, since send and every test read
 * the static testBase; tearDownAfterClass stops the main service before destroying the server. The
 * soap helper wraps a body in a 1.1 or 1.2 envelope and asserts that the reply keeps that version,
 * reading the Content-Type that send has just stored in the shared lastContentType. Two tests
 * change the live configuration and restore it in finally blocks.
 */
package com.lanbelor.test.susisoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.http.HttpsCertificateValueResolver;
import com.lanbelor.susi.http.JsonPathValueResolver;
import com.lanbelor.susi.http.SoapActionValueResolver;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiHttpSoapVersion;
import com.lanbelor.susi.http.SusiHttpTransactionData.SusiSoapSyncAsync;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.susi.soap.SusiSoapServiceCfg;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.test.base.SusiTestBaseServer;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.soap.contents.STLSoapBaseContent;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The SOAP jobs of TestSoapService (spiritCfg/SUSI.xml) through the SOAP servlet: replies and faults in the
 * request's SOAP version, routing by the SOAP filters, WSDL, XSD and WSDL page.
 */
public class SoapJobsTest {

	/**
	 * The soap helper picks one of these envelope namespaces by version and then asserts that the
	 * reply declares the same one.
	 */
	private static final String NS11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS12 = "http://www.w3.org/2003/05/soap-envelope";
	/**
	 * The two orders form a pass/fail pair for the filters: ORDER carries item book, quantity 12
	 * and priority high, while SMALL_ORDER carries car, 2 and low.
	 */
	private static final String ORDER = "<t:Order xmlns:t='http://lanbelor.com/susi/test' priority='high'><t:Item>book</t:Item><t:Quantity>12</t:Quantity></t:Order>";
	private static final String SMALL_ORDER = "<t:Order xmlns:t='http://lanbelor.com/susi/test' priority='low'><t:Item>car</t:Item><t:Quantity>2</t:Quantity></t:Order>";
	/**
	 * The %s in RequestType is filled by String.format; the tests expect "Issue" to be routed and
	 * "Renew" to fault.
	 */
	private static final String RST = "<wst:RequestSecurityToken xmlns:wst='http://docs.oasis-open.org/ws-sx/ws-trust/200512'>"
			+ "<wst:TokenType>http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0</wst:TokenType>"
			+ "<wst:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/%s</wst:RequestType></wst:RequestSecurityToken>";

	/**
	 * Created once for the class and shared by every test, so tests that change its configuration
	 * must restore it.
	 */
	private static SusiTestBaseServer testBase;
	/**
	 * Written by every send and read by soap right after its own send, so it only ever reflects
	 * the most recent reply.
	 */
	private static String lastContentType;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Starts the server and the service once; if this throws, no test of the class runs.
		testBase = SusiTestBaseServer.newInstance("SUSI", "TestSoapService", "TestSoapService", true, "soap");
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// The service is stopped while the server still exists; the server is destroyed
		// afterwards.
		testBase.getService().stopMainService(testBase.getStl());
		testBase.getServer().destroy();
	}

	/**
	 * Sends without a client certificate, so the certificate attribute answers null.
	 */
	private static String send(String target, String head, String body) throws Exception {
		return send(target, head, body, null);
	}

	/** @param certs the client certificate chain the container puts in the request attribute, null for none */
	private static String send(String target, String head, String body, X509Certificate[] certs) throws Exception {
		// The request is written as HTTP/1.1 text (request line, Host, the caller's headers,
		// content-length, a blank line) followed by the body bytes.
		ByteArrayOutputStream rq = new ByteArrayOutputStream();
		// A null body gives a GET with content-length 0; any other body gives a POST.
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// Each line in head must end with "\n". Content-length counts UTF-8 bytes rather than
		// characters, so a body "abc" gives 3, and a non-ASCII character adds 2 or more.
		rq.write(((body == null ? "GET " : "POST ") + "http://localhost:8081/SpiritACS/soap/" + target + " HTTP/1.1\nHost: localhost:8081\n"
				+ head + "content-length: " + b.length + "\n\n").getBytes(StandardCharsets.UTF_8));
		rq.write(b);
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock();
		// The anonymous subclass answers certs only for the container's certificate attribute;
		// every other attribute falls through to the mock.
		testBase.getServer().doPost(new SusiHttpServletRequestMock(rq.toByteArray()) {
			@Override
			public Object getAttribute(String name) {
				return "jakarta.servlet.request.X509Certificate".equals(name) ? certs : super.getAttribute(name);
			}
		}, rsp);
		// Takes the first Content-Type value, or null when the reply has none; soap would then
		// fail on startsWith.
		String[] ct = rsp.getMimeHeaders().getHeader("Content-Type");
		lastContentType = ct == null ? null : ct[0];
		// The reply body is the mock's output buffer, decoded as UTF-8.
		return new String(rsp.getOutB().toByteArray(), StandardCharsets.UTF_8);
	}

	/** A SOAP request of version 11 (text/xml + SOAPAction) or 12 (application/soap+xml; action=...). */
	private static String soap(int version, String action, String body, String head) throws Exception {
		// Any version other than 11 is treated as SOAP 1.2.
		String ns = version == 11 ? NS11 : NS12;
		// SOAP 1.1 carries the action in the SOAPAction header, while 1.2 carries it as the action
		// parameter of the content type.
		String type = version == 11 ? "content-type: text/xml; charset=utf-8\nSOAPAction: " + action + "\n"
				: "content-type: application/soap+xml; charset=utf-8; action=\"" + action + "\"\n";
		// Every envelope built here has an empty Header, so routing can depend only on the body
		// and the action.
		String env = "<s:Envelope xmlns:s='" + ns + "'><s:Header/><s:Body>" + body + "</s:Body></s:Envelope>";
		// The empty target posts to the root of the soap servlet path.
		String rsp = send("", type + head, env);
		// The reply must declare the same envelope namespace as the request; otherwise the reply
		// version did not follow the request.
		assertTrue(rsp, rsp.contains("Envelope xmlns:") && rsp.contains("=\"" + ns + "\""));
		// The content type must also match the version: text/xml for 11, application/soap+xml for
		// 12.
		assertTrue(lastContentType, lastContentType.startsWith(version == 11 ? "text/xml" : "application/soap+xml"));
		return rsp;
	}

	private static String soap(int version, String action, String body) throws Exception {
		return soap(version, action, body, "");
	}

	/**
	 * Matches a Fault element with any prefix: ":Fault>" catches "<s:Fault>" and "</s:Fault>", and
	 * ":Fault " catches an opening tag that carries attributes.
	 */
	private static boolean isFault(String rsp) {
		return rsp.contains(":Fault>") || rsp.contains(":Fault ");
	}

	@Test
	public void repliesInTheRequestVersion() throws Exception {
		// Every assertion in the loop runs once as SOAP 1.1 and once as SOAP 1.2.
		for (int v : new int[] { 11, 12 }) {
			String rsp = soap(v, "urn:susi:test:Dummy", ORDER);
			assertTrue(rsp, rsp.contains("<DummyResponse xmlns=\"http://lanbelor.com/susi/test\"") && rsp.contains("status=\"SUCCESS\""));
			// The reply carries a WS-Addressing Action that is the request action plus "Response".
			assertTrue(rsp, rsp.contains("urn:susi:test:DummyResponse</wsa:Action>"));
			rsp = soap(v, "urn:susi:test:Reply", ORDER);
			// the request's body root is echoed, not the whole request envelope
			assertTrue(rsp, rsp.contains("<t:Item>book</t:Item>"));
			// One envelope has "Envelope" twice, in its opening and closing tags, so split gives 3
			// pieces, minus 1 = 2. A whole request envelope echoed inside the reply would give 4.
			assertEquals(rsp, 2, rsp.split("Envelope").length - 1);
		}
	}

	@Test
	public void routesByTheSoapFilters() throws Exception {
		// The same SPath action routes ORDER to the SPath job, while SMALL_ORDER reaches a job
		// whose reply echoes the body instead.
		assertTrue(soap(12, "urn:susi:test:SPath", ORDER).contains("<SPathResponse"));
		String rsp = soap(11, "urn:susi:test:SPath", SMALL_ORDER);
		assertTrue(rsp, rsp.contains("<t:Item>car</t:Item>"));

		// A hand-built envelope with a WS-Addressing To header, because soap always sends an empty
		// Header; %s takes the To value.
		String to = "<s:Envelope xmlns:s='" + NS12 + "' xmlns:a='http://www.w3.org/2005/08/addressing'><s:Header><a:To>%s</a:To></s:Header><s:Body>" + ORDER + "</s:Body></s:Envelope>";
		String head = "content-type: application/soap+xml; action=\"urn:susi:test:To\"\n";
		// Only endpointA passes the To filter; endpointB ends in a fault.
		assertTrue(send("", head, String.format(to, "urn:susi:test:endpointA")).contains("<ToResponse"));
		assertTrue(isFault(send("", head, String.format(to, "urn:susi:test:endpointB"))));

		// The Wst, SimpleXml, XPath and Accept lines below each pair one request that the filter
		// passes with one that it rejects as a fault.
		assertTrue(soap(12, "urn:susi:test:Wst", String.format(RST, "Issue")).contains("<WstResponse"));
		assertTrue(isFault(soap(11, "urn:susi:test:Wst", String.format(RST, "Renew"))));
		assertTrue(soap(11, "urn:susi:test:SimpleXml", ORDER).contains("<SimpleXmlResponse"));
		assertTrue(isFault(soap(11, "urn:susi:test:SimpleXml", SMALL_ORDER)));
		assertTrue(soap(12, "urn:susi:test:XPath", ORDER).contains("<XPathResponse"));
		assertTrue(isFault(soap(12, "urn:susi:test:XPath", SMALL_ORDER)));
		assertTrue(soap(12, "urn:susi:test:Accept", ORDER, "Accept: application/soap+xml\n").contains("<AcceptResponse"));
		assertTrue(isFault(soap(12, "urn:susi:test:Accept", ORDER, "Accept: text/html\n")));

		// XPathValueResolver and SoapActionValueResolver feed the XSLT that completes the response
		rsp = soap(11, "urn:susi:test:Resolve", ORDER, "User-Agent: probe/1\n");
		// The three attributes trace back to the body's item, the SOAP action, and the User-Agent
		// header sent above.
		assertTrue(rsp, rsp.contains("item=\"book\"") && rsp.contains("action=\"urn:susi:test:Resolve\"") && rsp.contains("agent=\"probe/1\""));
	}

	@Test
	public void resolvesTheClientCertificate() throws Exception {
		// The action is sent as a content-type parameter, and the envelope has no Header element
		// at all.
		String head = "content-type: application/soap+xml; action=\"urn:susi:test:Certificate\"\n";
		String env = "<s:Envelope xmlns:s='" + NS12 + "'><s:Body>" + ORDER + "</s:Body></s:Envelope>";
		// Two different certificate chains yield two different client values, so the value is read
		// from each request's certificate rather than cached.
		assertTrue(send("", head, env, HttpJobsTest.cert("alice")).contains("client=\"alice\""));
		assertTrue(send("", head, env, HttpJobsTest.cert("bob")).contains("client=\"bob\""));
		// Without a certificate, the resolver marked mandatory makes the job fail, and the failure
		// is answered as a fault.
		String rsp = send("", head, env);
		assertTrue(rsp, isFault(rsp) && rsp.contains("Mandatory http header attribute is null"));
	}

	@Test
	public void faultsInTheRequestVersion() throws Exception {
		// A negative quantity fails schema validation; the fault text must quote the offending
		// value -3.
		String bad = "<t:Order xmlns:t='http://lanbelor.com/susi/test'><t:Item>book</t:Item><t:Quantity>-3</t:Quantity></t:Order>";
		for (int v : new int[] { 11, 12 }) {
			// An action the service does not list is answered with an ActionNotSupported fault
			// before any job runs.
			String rsp = soap(v, "urn:susi:test:Unknown", ORDER);
			assertTrue(rsp, isFault(rsp) && rsp.contains("ActionNotSupported"));
			assertTrue(soap(v, "urn:susi:test:Order", ORDER).contains("<OrderResponse"));
			rsp = soap(v, "urn:susi:test:Order", bad);
			assertTrue(rsp, isFault(rsp) && rsp.contains("Schema validation failed") && rsp.contains("-3"));
			rsp = soap(v, "urn:susi:test:Fault", ORDER);
			assertTrue(rsp, isFault(rsp) && rsp.contains("test:fault:001") && rsp.contains("Order rejected [the shop is closed]"));
			rsp = soap(v, "urn:susi:test:Error", ORDER);
			assertTrue(rsp, isFault(rsp) && rsp.contains("susi:002:2:00018") && rsp.contains("[try again later]"));
			// A 1.1 fault uses the faultcode element, while a 1.2 fault uses the Code element.
			assertTrue(rsp, v == 11 ? rsp.contains("<faultcode>") : rsp.contains(":Code>"));
		}
		// A body that is not XML does not become a fault reply: the exception escapes doPost and
		// reaches the caller of send.
		try {
			send("", "content-type: application/soap+xml; action=\"urn:susi:test:Dummy\"\n", "this is not xml");
			fail("a body that is not XML must fail");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to create SOAP request"));
		}
	}

	@Test
	public void faultAnsweredByTheErrorCallBack() throws Exception {
		// Log output of the service's logger is captured in this StringWriter through a
		// WriterAppender.
		StringWriter log = new StringWriter();
		Appender appender = WriterAppender.newBuilder().setName("faultLog").setTarget(log).build();
		appender.start();
		// Log4j's getLoggerConfig returns the configuration for this name, or for the nearest
		// ancestor if there is none for the name itself.
		LoggerConfig stl = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getLoggerConfig("stl.TestSoapService");
		// Null level and null filter let every event through to the appender.
		stl.addAppender(appender, null, null);
		try {
			String rsp = soap(11, "urn:susi:test:Fault", ORDER);
			assertTrue(rsp, isFault(rsp) && rsp.contains("Order rejected [the shop is closed]"));
		} finally {
			// Removed in finally so the appender does not stay on the shared logging configuration
			// for later tests.
			stl.removeAppender("faultLog");
		}
		// The writer keeps what was logged after the appender is removed, so the check can run
		// outside the try.
		assertTrue(log.toString(), log.toString().contains("SoapFaultErrorCallBack answers the exception as SOAP fault"));
	}

	@Test
	public void servesWsdlXsdAndPage() throws Exception {
		// A null body makes these requests GETs; the query selects the WSDL, the XSD or the
		// services page.
		String wsdl = send("?wsdl", "", null);
		// The WSDL's schemaLocation points back to this servlet with the XSD query, so the schema
		// is served by the request below.
		assertTrue(wsdl, wsdl.contains("<wsdl:definitions") && wsdl.contains("schemaLocation=\"http://localhost:8081/SpiritACS/soap/?TestSoapService.xsd\""));
		assertTrue(wsdl, wsdl.contains("location=\"http://localhost:8081/soap\""));
		String xsd = send("?TestSoapService.xsd", "", null);
		assertTrue(xsd, xsd.contains("<xs:schema") && xsd.contains("name=\"Order\""));
		String page = send("services", "", null);
		// The page lists the service by qualified name, in {namespace}local form, with a link to
		// its WSDL.
		assertTrue(page, page.contains("{http://lanbelor.com/susi/test}TestSoapService") && page.contains("/soap?wsdl"));
		assertFalse(page.contains("Unable to create WS page"));
	}

	/** A resolver with the given attribute names and values, initialised as the configuration does it. */
	private static <R extends ValueResolverBase<?>> R resolver(R r, String... attrs) throws Exception {
		// attrs is read as name/value pairs, for example
		// ("jsonPath","$.a","options","AS_PATH_LIST") gives {jsonPath=$.a, options=AS_PATH_LIST}.
		// A repeated name keeps its last value, and an odd count throws on the missing value.
		HashMap<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < attrs.length; i += 2)
			m.put(attrs[i], attrs[i + 1]);
		// The attributes are set before afterInitCS, which reads them.
		r.setAttributes(m);
		r.afterInitCS();
		return r;
	}

	@Test
	public void jsonPathResolverTakesOptionsMissingFieldsAndNulls() throws Exception {
		String json = "{\"a\":\"x\",\"list\":[\"y\",null]}";
		// With AS_PATH_LIST, the result is the matched path in bracket notation rather than the
		// value "x".
		assertEquals(List.of("$['a']"), resolver(new JsonPathValueResolver(), "jsonPath", "$.a", "options", "AS_PATH_LIST").resolveValueList(null, json, new STLSysOut()));
		// A missing field that is not mandatory resolves to an empty list instead of failing.
		assertEquals(List.of(), resolver(new JsonPathValueResolver(), "jsonPath", "$.b", "mandatory", "false").resolveValueList(null, json, new STLSysOut()));
		// JSON nulls are kept as list entries; Arrays.asList is used because List.of rejects null.
		assertEquals(Arrays.asList("y", null), resolver(new JsonPathValueResolver(), "jsonPath", "$.list[*]").resolveValueList(null, json, new STLSysOut()));
	}

	@Test
	public void resolversListTheActionAndReadCertificatesWithoutExtensions() throws Exception {
		// Only the version, the sync mode and the action are given; the action resolver needs
		// nothing else.
		SusiSoapTransactionData soap = new SusiSoapTransactionData(SusiHttpSoapVersion.SOAP1_2, SusiSoapSyncAsync.SYNC, null, null, "urn:susi:test:Resolve", null, null, null);
		assertEquals(List.of("urn:susi:test:Resolve"), new SoapActionValueResolver().resolveValueList(soap, null, new STLSysOut()));
		// client_alice.pem has neither issuer alternative names nor extended key usages
		X509Certificate[] alice = HttpJobsTest.cert("alice");
		// This mock answers the certificate chain for every attribute name, so no attribute name
		// needs to match.
		SusiHttpTransactionData http = new SusiHttpTransactionData(SusiHttpSoapVersion.HTTP, SusiSoapSyncAsync.SYNC, new SusiHttpServletRequestMock("GET / HTTP/1.1\nHost: localhost\n\n".getBytes()) {
			@Override
			public Object getAttribute(String name) {
				return alice;
			}
		}, null);
		for (String attribute : new String[] { "IssuerAlternativeNames", "ExtendedKeyUsage" })
			assertEquals("", resolver(new HttpsCertificateValueResolver(), "attribute", attribute, "mandatory", "false").resolveValue(http, null, new STLSysOut()));
	}

	@Test
	public void serviceWithoutActionListAndCaseInsensitiveRegex() throws Exception {
		SusiSoapServiceCfg cfg = ((SusiSoapService) testBase.getService()).serviceCfg();
		// Removing the supported-actions child and re-initialising makes the live service run
		// without an action list.
		CodeObject actions = cfg.supportedActions();
		cfg.getChilds().remove(actions);
		cfg.afterInitCS();
		try {
			String rsp = soap(12, "urn:susi:test:Dummy", ORDER);
			// Without the list, even the known Dummy action is answered as ActionNotSupported.
			assertTrue(rsp, isFault(rsp) && rsp.contains("ActionNotSupported"));
		} finally {
			// Re-adding the child and re-initialising in finally restores the list for the other
			// tests on the shared service.
			cfg.getChilds().add(actions);
			cfg.afterInitCS();
		}
		// ignoreCase with \D: book matches B\D+
		CI filter = (CI) ((SusiSoapService) testBase.getService()).filter().findObject("simpleXml/item", true);
		// With ignoreCase, "B\D+" matches "book" but not "car", which contains no b, so the
		// pass/fail pair still holds.
		filter.setAttribute("ignoreCase", "true");
		filter.setAttribute("value", "B\\D+");
		filter.afterInitCS();
		try {
			assertTrue(soap(11, "urn:susi:test:SimpleXml", ORDER).contains("<SimpleXmlResponse"));
			assertTrue(isFault(soap(11, "urn:susi:test:SimpleXml", SMALL_ORDER)));
		} finally {
			// Resets the filter to no ignoreCase and "book|pen", then re-initialises so the change
			// takes effect.
			filter.setAttribute("ignoreCase", null);
			filter.setAttribute("value", "book|pen");
			filter.afterInitCS();
		}
	}

	@Test
	public void transactionDataReadsTheMessagesItHolds() throws Exception {
		// Every message here is SOAP 1.2, matching the version given to the transaction data.
		MessageFactory f = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
		SOAPMessage rq = message(f, "a");
		SusiSoapTransactionData data = new SusiSoapTransactionData(SusiHttpSoapVersion.SOAP1_2, SusiSoapSyncAsync.SYNC, null, null,
				"urn:susi:test:Dummy", null, rq, "1");
		assertEquals("a", data.soapRqBodyRootElem().getLocalName());
		// Replacing the request message changes what soapRqBodyRootElem returns, so the root is
		// read from the current message rather than stored.
		data.soapRqMessage(message(f, "b"));
		assertEquals("b", data.soapRqBodyRootElem().getLocalName());
		// The response setter is called twice to show that a second message replaces the first.
		data.soapRspMessage(message(f, "c"));
		assertEquals("c", data.soapRspBodyRootElem().getLocalName());
		data.soapRspMessage(message(f, "d"));
		assertEquals("d", data.soapRspBodyRootElem().getLocalName());
		// an element never appended to its document answers itself, not the document's root
		data.soapAction(((SusiSoapService) testBase.getService()).action("urn:susi:test:Dummy"));
		data.soapRqContent(new STLSoapBaseContent(rq, "rq"));
		Document doc = rq.getSOAPBody().getOwnerDocument();
		// The element is created by the request's document but never appended to it.
		data.createSetSoapRsp(doc.createElementNS("urn:x", "Detached"), testBase.getStl());
		assertEquals("Detached", data.soapBodyRootElem(data.soapRspMessage(), null, null).getLocalName());
	}

	/**
	 * Builds an empty SOAP message whose body has one child, named by root in namespace urn:x with
	 * prefix x.
	 */
	private static SOAPMessage message(MessageFactory f, String root) throws Exception {
		SOAPMessage m = f.createMessage();
		m.getSOAPBody().addChildElement(root, "x", "urn:x");
		return m;
	}
}
