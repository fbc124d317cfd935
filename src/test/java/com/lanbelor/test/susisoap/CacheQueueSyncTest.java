/*
 * Drives two configured services, one HTTP and one SOAP, through their servlets using in-memory
 * request and response mocks. It checks the answers for caching, message-id deduplication,
 * queueing to files, file sync, attachment streaming and SAML handling. The class setup starts
 * both services and then initialises one servlet for each. All tests share these four static
 * objects, and the teardown stops the services and destroys the servlets. Requests are built as
 * raw HTTP text by send; the SOAP helpers wrap that text in a SOAP 1.2 envelope with a
 * WS-Addressing action and message id. The streaming tests feed a multipart body into
 * SOAPMessageAttachmentStreamer through a fake HttpURLConnection and collect each part from a
 * temporary directory.
 */
package com.lanbelor.test.susisoap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.susi.soap.SusiSoapServer;
import com.lanbelor.susi.soap.callbacks.sync.SoapFileSyncRq;
import com.lanbelor.susi.soap.callbacks.sync.SynFileSoapTransactionInstance;
import com.lanbelor.susi.soap.msg.AttachmentStreamHandler;
import com.lanbelor.susi.soap.msg.SOAPMessageAttachmentStreamer;
import com.lanbelor.test.base.TestBaseSusiSoap;
import com.lanbelor.translog.log.msg.STLSysOut;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of CacheQueueHttpService and CacheSyncSoapService (spiritCfg/SUSI.xml) through the servlets: HTTP cache,
 * message-id cache, queueing, file sync, attachment streaming, SAML/context extraction.
 */
public class CacheQueueSyncTest {

	/**
	 * Directory that the queue tests delete and inspect. Only its .fq files count as queued
	 * entries, and each has a .data file with the same base name that holds the request body.
	 */
	private static final File QUEUE = new File("forwardQueue/ProxySoap_queue");
	/**
	 * Content-Type format for SOAP 1.2 requests; %s takes the action, so each request carries the
	 * action both here and in its wsa:Action header.
	 */
	private static final String SOAP_CT = "application/soap+xml; charset=utf-8; action=\"%s\"";
	/**
	 * Minimal SAML 2.0 assertion with an issuer and a NameID. The SAML tests send it
	 * Base64-encoded in an Authorization header or inside a WS-Security header, and expect its
	 * issuer and subject in the answer.
	 */
	private static final String ASSERTION = "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
			+ "<saml2:Issuer>https://idp.example.org</saml2:Issuer><saml2:Subject><saml2:NameID>dr.house</saml2:NameID>"
			+ "</saml2:Subject></saml2:Assertion>";

	/**
	 * Started once in setUpBeforeClass and shared by every test; the services are started before
	 * the servlets are initialised against the same code system and service keys.
	 */
	private static SusiService httpService, soapService;
	private static SusiHttpServer httpServer;
	private static SusiSoapServer soapServer;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		TestBaseSusiSoap.instance();
		// Both services come from the one code system SUSI; each servlet config below names the
		// same code system and a service key, which ties each servlet to the service started just
		// before.
		SusiCfg cfg = new SUSICfgAccess("SUSI").cs();
		httpService = cfg.filter().service("CacheQueueHttpService");
		httpService.startMainService(new STLSysOut());
		soapService = cfg.filter().service("CacheSyncSoapService");
		soapService.startMainService(new STLSysOut());
		httpServer = new SusiHttpServer();
		httpServer.init(new SusiServletConfigMock("SUSI", "CacheQueueHttpService"));
		soapServer = new SusiSoapServer();
		soapServer.init(new SusiServletConfigMock("SUSI", "CacheSyncSoapService"));
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		httpService.stopMainService(new STLSysOut(), false);
		soapService.stopMainService(new STLSysOut(), false);
		httpServer.destroy();
		soapServer.destroy();
	}

	/**
	 * Builds a raw HTTP/1.1 request as bytes: request line and Host, each extra header on its own
	 * line, a content-length taken from the UTF-8 body bytes, a blank line, then the body. Lines
	 * end with a bare \n, and a null body gives content-length 0. The request always goes to
	 * doPost, so the method only shows in the request line. For example, the body {"id":7} gives
	 * content-length: 8.
	 */
	private static SusiHttpServletResponseMock send(SusiHttpServer server, String method, String target, String body, String... headers) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((method + " " + target + " HTTP/1.1\nHost: localhost:8180\n").getBytes());
		for (String h : headers)
			out.write((h + "\n").getBytes());
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		out.write(("content-length: " + b.length + "\n\n").getBytes());
		out.write(b);
		// sendError only records the status here, so callers read error codes such as 500 or 503
		// through getStatus().
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock() {
			@Override
			public void sendError(int sc, String msg) {
				// a container answers with the status of sendError
				setStatus(sc);
			}
		};
		server.doPost(new SusiHttpServletRequestMock(out.toByteArray()), rsp);
		return rsp;
	}

	/**
	 * GET without a body against the HTTP servlet; the response bytes are turned into text with
	 * the platform default charset.
	 */
	private static String http(String target) throws Exception {
		return send(httpServer, "GET", target, null).getOutB().toString();
	}

	/**
	 * Wraps the header fragment and the body in a SOAP 1.2 envelope with WS-Addressing Action and
	 * MessageID, then posts it to the SOAP servlet. The result is the response Content-Type, a
	 * newline, then the UTF-8 body, so callers can split at the first newline or search the whole
	 * string.
	 */
	private static String soap(String path, String action, String msgId, String header, String body, String... headers) throws Exception {
		String env = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
				+ "<env:Header>" + header + "<wsa:Action>" + action + "</wsa:Action><wsa:MessageID>" + msgId + "</wsa:MessageID></env:Header>"
				+ "<env:Body>" + body + "</env:Body></env:Envelope>";
		// One slot more than the caller's headers; the matching Content-Type takes index 0 and the
		// caller's headers follow it.
		String[] all = new String[headers.length + 1];
		all[0] = "Content-Type: " + String.format(SOAP_CT, action);
		System.arraycopy(headers, 0, all, 1, headers.length);
		SusiHttpServletResponseMock rsp = send(soapServer, "POST", path, env, all);
		// Only the first Content-Type value is used; for a file sync answer it starts with
		// multipart/related.
		String ct = rsp.getMimeHeaders().getHeader("Content-Type")[0];
		return ct + "\n" + rsp.getOutB().toString(StandardCharsets.UTF_8);
	}

	/**
	 * Sends a fixed ping with action urn:test:ping. The tests give every call its own message id,
	 * except where a duplicate is wanted, because /CS/msgId faults on a repeated id.
	 */
	private static String ping(String path, String msgId, String header, String... headers) throws Exception {
		return soap(path, "urn:test:ping", msgId, header, "<ping xmlns=\"urn:test\">1</ping>", headers);
	}

	/**
	 * Builds a SyncFileRq with syncAction get and one File element per path, and sends it to
	 * /CS/sync with an empty SOAP header. The tests expect a multipart answer with one part per
	 * file, each with the file name as its Content-ID, or a fault when a listed file is missing.
	 */
	private static String sync(String msgId, String... files) throws Exception {
		StringBuilder b = new StringBuilder("<SyncFileRq xmlns=\"" + SynFileSoapTransactionInstance.NS_SYNC + "\" syncAction=\"get\">");
		for (String f : files)
			b.append("<File path=\"").append(f).append("\"/>");
		return soap("/CS/sync", SoapFileSyncRq.SOAP_ACTION, msgId, "", b.append("</SyncFileRq>").toString());
	}

	@Test
	public void testHttpCache() throws Exception {
		// An unknown key is reported as null.
		assertTrue(http("/CQ/cache?queryKey=unknown").contains("for queryKey 'unknown' is :\nnull"));
		http("/CQ/cache?storeKey=k1&storeObject=v1");
		assertTrue(http("/CQ/cache?queryKey=k1").contains("is :\nv1\n"));
		assertTrue(http("/CQ/cache?existsKey=k1").contains("is 'true'"));
		// Several parameters in one request: the key is removed, existence then reads false, and
		// the statistics show no entries, with one hit and one miss matching the two queryKey
		// lookups above.
		String rsp = http("/CQ/cache?removeKey=k1&existsKey=k1&statsKey=s");
		assertTrue(rsp, rsp.contains("is 'false'") && rsp.contains("are 'entries=0, hits=1, misses=1'"));
	}

	@Test
	public void testMessageIdCache() throws Exception {
		assertTrue(ping("/CS/msgId", "urn:uuid:m-1", "").contains("status=\"SUCCESS\""));
		// the same message id again: the duplicate-message fault
		String rsp = ping("/CS/msgId", "urn:uuid:m-1", "");
		assertTrue(rsp, rsp.contains("<env:Fault") && rsp.contains("Duplicate message identifier received"));
	}

	/**
	 * Finds queued entries by their .fq suffix. listFiles returns null when the directory does not
	 * exist, and that case becomes an empty array so tests can check for zero entries after
	 * deleting the directory.
	 */
	private static File[] queued() {
		File[] f = QUEUE.listFiles((d, n) -> n.endsWith(".fq"));
		return f == null ? new File[0] : f;
	}

	@Test
	public void testQueue() throws Exception {
		// Starting from an empty directory lets the test expect exactly one new entry.
		FileUtils.deleteDirectory(QUEUE);
		// 201 is the status expected for an accepted queue entry. X-Trace is sent twice so the
		// stored headers can be checked for both values kept as a list.
		assertEquals(201, send(httpServer, "POST", "/CQ/queue/orders/7?mode=new", "{\"id\":7}", "X-Trace: a", "X-Trace: b").getStatus());
		File[] fq = queued();
		assertEquals(1, fq.length);
		// The body is stored next to the .fq file, under the same name with .data in place of .fq.
		String data = new String(Files.readAllBytes(new File(QUEUE, fq[0].getName().replace(".fq", ".data")).toPath()));
		assertEquals("{\"id\":7}", data);
		// The .fq file holds a Java-serialized object; its toString carries the method, the path
		// with its query, the headers and the destination.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Files.readAllBytes(fq[0].toPath())))) {
			String dto = in.readObject().toString();
			assertTrue(dto, dto.contains("HTTP_METHOD=POST") && dto.contains("HTTP_PATH_QUERY=/orders/7?mode=new")
					&& dto.contains("X-Trace=[a, b]") && dto.contains("destination:http://localhost:8081/SpiritACS/APP"));
		}
	}

	@Test
	public void testQueueOnlySuccessAck() throws Exception {
		FileUtils.deleteDirectory(new File("forwardQueue/ProxySoap_queueBusy"));
		// the answer 503 is no success: with onlyQueueSuccessAck nothing is queued
		assertEquals(503, send(httpServer, "POST", "/CQ/busy/orders", "x").getStatus());
		// The missing directory shows that no queue entry was started at all.
		assertFalse(new File("forwardQueue/ProxySoap_queueBusy").exists());
	}

	@Test
	public void testQueueNewUrlPatternNotMatching() throws Exception {
		FileUtils.deleteDirectory(QUEUE);
		// "orderqueue" passes the transaction's UriFilter but holds no "/queue": refused (500), nothing queued
		assertEquals(500, send(httpServer, "POST", "/CQ/orderqueue/7", "x").getStatus());
		assertEquals(0, queued().length);
	}

	@Test
	public void testFileSync() throws Exception {
		String rsp = sync("urn:uuid:s-1", "hello.txt", "note.xml");
		assertTrue(rsp, rsp.startsWith("multipart/related"));
		assertTrue(rsp, rsp.contains("Content-ID: <hello.txt>") && rsp.contains("hello from soapSync")
				&& rsp.contains("Content-ID: <note.xml>") && rsp.contains("<note>second file</note>"));
		// A single missing file among the requested ones makes the answer a SOAP fault.
		rsp = sync("urn:uuid:s-2", "hello.txt", "missing.txt");
		assertTrue(rsp, rsp.contains("<env:Fault") && rsp.contains("File to sync not found"));
	}

	/** Streams the attachments of a multipart message answered by a fake connection into files named by content id. */
	private static Map<String, byte[]> stream(String contentType, byte[] body) throws Exception {
		// Fake connection that opens no socket: writes are discarded, the status is 200, the input
		// is the given body, and the only header answered is Content-Type; every other header is
		// null.
		HttpURLConnection uc = new HttpURLConnection(new URL("http://localhost/CS/sync")) {
			public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
			public int getResponseCode() { return 200; }
			public InputStream getInputStream() { return new ByteArrayInputStream(body); }
			public String getHeaderField(String name) { return "Content-Type".equals(name) ? contentType : null; }
			public void connect() {}
			public void disconnect() {}
			public boolean usingProxy() { return false; }
		};
		// Each part is written to a fresh temporary directory under its content id and read back
		// when the part ends; the directory is deleted after streaming.
		File dir = Files.createTempDirectory("attachments").toFile();
		Map<String, byte[]> ret = new HashMap<String, byte[]>();
		// An empty SOAP 1.2 message is passed as the request; the message returned by stream is
		// checked only for having a SOAP body.
		SOAPMessage rq = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		SOAPMessage env = new SOAPMessageAttachmentStreamer().stream(new STLSysOut(), rq, uc, new AttachmentStreamHandler() {
			// Each accepted part opens a file named after its content id, so the ids used in these
			// tests must be valid file names; returning null declines the part.
			public OutputStream startStreamAttachment(SOAPMessage m, Map<String, String> h, String id) throws Exception {
				// the handler declines the parts whose content id starts with "declined"
				return id.startsWith("declined") ? null : Files.newOutputStream(new File(dir, id).toPath());
			}
			// The stream is closed before the file is read so that all bytes are on disk; the map
			// filled here, keyed by content id, is what stream returns.
			public void endStreamAttachment(SOAPMessage m, Map<String, String> h, OutputStream att, String id) throws Exception {
				att.close();
				ret.put(id, Files.readAllBytes(new File(dir, id).toPath()));
			}
			// The error is rethrown unless the part's id starts with declined, so a failure on a
			// wanted part fails the test.
			public void errorStreamAttachment(SOAPMessage m, Map<String, String> h, OutputStream att, String id, Exception e) throws Exception {
				if (!id.startsWith("declined"))
					throw e;
			}
		});
		assertTrue(env.getSOAPBody() != null);
		FileUtils.deleteDirectory(dir);
		return ret;
	}

	@Test
	public void testAttachmentStreaming() throws Exception {
		// The sync answer is split at its first newline into Content-Type and body, which is the
		// format soap returns, so the streamer parses a real multipart reply.
		String rsp = sync("urn:uuid:s-3", "hello.txt", "note.xml");
		int nl = rsp.indexOf('\n');
		Map<String, byte[]> files = stream(rsp.substring(0, nl), rsp.substring(nl + 1).getBytes(StandardCharsets.UTF_8));
		// Each streamed part must match its source file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("spiritCfg/data/soapSync/hello.txt").toPath()), files.get("hello.txt"));
		assertArrayEquals(Files.readAllBytes(new File("spiritCfg/data/soapSync/note.xml").toPath()), files.get("note.xml"));
	}

	@Test
	public void testAttachmentBoundaryHandling() throws Exception {
		// MTOM/XOP message; the attachment holds a line that starts like the boundary, ends without a line break,
		// and the boundary value ends the Content-Type header
		String b = "MIMEBoundary_x1";
		// The second line is two dashes plus the boundary without its final 1, and the third is
		// one dash plus the full boundary. Neither line is a delimiter, which needs two dashes
		// followed by the whole boundary.
		String content = "line 1\r\n--MIMEBoundary_x\r\n-MIMEBoundary_x1\r\nlast";
		// Parts are separated by \r\n--boundary, and the closing delimiter adds a trailing --. The
		// attachment text runs straight into \r\n--boundary, so its last line has no line break of
		// its own. The last part, empty@test, has an empty body.
		String msg = "--" + b + "\r\nContent-Type: application/xop+xml; type=\"application/soap+xml\"\r\nContent-ID: <root>\r\n\r\n"
				+ "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><doc xmlns=\"urn:test\">"
				+ "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:att1@test\"/></doc></env:Body></env:Envelope>"
				+ "\r\n--" + b + "\r\nContent-Type: application/octet-stream\r\nContent-ID: <att1@test>\r\n\r\n" + content
				+ "\r\n--" + b + "\r\nContent-ID: <empty@test>\r\n\r\n\r\n--" + b + "--\r\n";
		// The boundary here is quoted and is the last parameter of the Content-Type.
		Map<String, byte[]> files = stream("multipart/related; type=\"application/xop+xml\"; boundary=\"" + b + "\"", msg.getBytes());
		assertEquals(content, new String(files.get("att1@test")));
		// An empty part still reaches endStreamAttachment and yields zero bytes.
		assertEquals("", new String(files.get("empty@test")));
	}

	@Test
	public void testSamlContextExtraction() throws Exception {
		// The token type IHE-SAML is followed by the Base64 of the assertion; the last case in
		// this test swaps only the token type, to Basic.
		String header = "Authorization: IHE-SAML " + Base64.getEncoder().encodeToString(ASSERTION.getBytes());
		String rsp = ping("/CS/samlHeader", "urn:uuid:a-1", "", header);
		assertTrue(rsp, rsp.contains("subject=\"dr.house\"") && rsp.contains("issuer=\"https://idp.example.org\""));
		String security = "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ ASSERTION + "</wsse:Security>";
		// The same assertion inside a WS-Security SOAP header on another path is expected to give
		// the same subject and issuer.
		rsp = ping("/CS/samlSoap", "urn:uuid:a-2", security);
		assertTrue(rsp, rsp.contains("subject=\"dr.house\"") && rsp.contains("issuer=\"https://idp.example.org\""));
		// a token type that is not configured
		rsp = ping("/CS/samlHeader", "urn:uuid:a-3", "", header.replace("IHE-SAML", "Basic"));
		assertTrue(rsp, rsp.contains("<env:Fault") && rsp.contains("WSSE unsupported security token"));
	}

	@Test
	public void testSamlRouting() throws Exception {
		// The NameID gets an emailAddress Format attribute, and the routing on /CS/samlRoute
		// depends on that format.
		String security = "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ ASSERTION.replace("<saml2:NameID>", "<saml2:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">") + "</wsse:Security>";
		String rsp = ping("/CS/samlRoute", "urn:uuid:r-1", security);
		// With the emailAddress format, the ping reaches a handler that answers with pingRsp and
		// status SUCCESS.
		assertTrue(rsp, rsp.contains("<pingRsp") && rsp.contains("status=\"SUCCESS\""));
		// another NameID format: SPathFilterSAMLNoMatch, the echo
		rsp = ping("/CS/samlRoute", "urn:uuid:r-2", security.replace("emailAddress", "unspecified"));
		assertTrue(rsp, rsp.contains("<ping xmlns=\"urn:test\"") && !rsp.contains("<pingRsp"));
	}

	@Test
	public void testAttachmentUnquotedBoundaryDeclinedPart() throws Exception {
		// the boundary parameter unquoted; the handler declines the first attachment, the second is streamed
		String b = "MIMEBoundary_u2";
		// Three parts: the root envelope with an empty body, one part the handler declines, and
		// one it streams.
		String msg = "--" + b + "\r\nContent-ID: <root>\r\n\r\n<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body/></env:Envelope>"
				+ "\r\n--" + b + "\r\nContent-ID: <declined@test>\r\n\r\nnot wanted"
				+ "\r\n--" + b + "\r\nContent-ID: <att2@test>\r\n\r\nwanted\r\n--" + b + "--\r\n";
		// The boundary parameter is unquoted and followed by a start parameter, so the parts are
		// found only if the boundary value ends at the semicolon.
		Map<String, byte[]> files = stream("multipart/related; boundary=" + b + "; start=\"<root>\"", msg.getBytes());
		assertEquals("wanted", new String(files.get("att2@test")));
		// The declined part never reaches endStreamAttachment, so it is absent from the map.
		assertFalse(files.containsKey("declined@test"));
	}
}
