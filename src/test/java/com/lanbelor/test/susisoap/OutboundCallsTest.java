/*
 * Starts a plain and a TLS JDK HttpServer on free local ports as remote peers. It rewrites the url
 * attributes of endpoints of the shipped OutboundService and OutboundSoap in the live
 * configuration to point at them, before the services start. Requests are fed through
 * SusiHttpServer and SusiSoapServer with mocks. Every remote request passes through answer, which
 * records it in the shared lastRq and replies with text or a SOAP Pong, so tests check both what
 * was sent and what came back. Tests that change configuration objects or server contexts, or
 * replace System.out, restore them in finally blocks, because all tests share these static
 * objects.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.resource.KeyStoreCfgImpl;
import com.lanbelor.susi.core.resource.SSLConfigImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEConnectPropertyImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl.StatusAliveRsp;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.susi.soap.SusiSoapServer;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.test.base.TestBaseSusiSoap;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Outbound calls (forwarding, SOAP dispatch, endpoint setup, HTTPS, WSECheck) of the shipped services
 * OutboundService and OutboundSoap, their endpoints pointed at a JDK HTTP(S) server on this machine.
 */
public class OutboundCallsTest {

	/**
	 * downService (OutboundDown) is started only so its alive check can be shown to fail.
	 */
	private static SusiService httpService, soapService, downService;
	private static SusiHttpServer httpServer;
	private static SusiSoapServer soapServer;
	private static HttpServer remote;
	private static HttpsServer remoteTls;
	/**
	 * The shared live configuration; attributes set on its objects stay in effect for every later
	 * test.
	 */
	private static SusiCfg cfg;
	/** what the remote server received last: method, path?query, headers, body */
	private static volatile String lastRq;

	/**
	 * The literal TO is replaced per test with the WS-Addressing To; answer turns the same
	 * envelope into the reply by replacing To with RelatesTo and Ping with Pong.
	 */
	private static final String SOAP = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
			+ "<a:Action>urn:test:Ping</a:Action><a:MessageID>urn:uuid:11111111-2222-3333-4444-555555555555</a:MessageID><a:To>TO</a:To>"
			+ "</s:Header><s:Body><t:Ping xmlns:t=\"urn:test\"/></s:Body></s:Envelope>";

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		TestBaseSusiSoap.instance();
		// Port 0 lets the system pick a free port, read back through getAddress().getPort().
		remote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		remote.createContext("/", OutboundCallsTest::answer);
		remote.start();
		remoteTls = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		KeyStore ks = KeyStore.getInstance(new File("spiritCfg/testData/localServer.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given, from the local server store, so the TLS server presents
		// that certificate.
		ctx.init(kmf.getKeyManagers(), null, null);
		remoteTls.setHttpsConfigurator(new HttpsConfigurator(ctx));
		remoteTls.createContext("/", OutboundCallsTest::answer);
		remoteTls.start();

		cfg = new SUSICfgAccess("SUSI").cs();
		httpService = cfg.filter().service("OutboundService");
		soapService = cfg.filter().service("OutboundSoap");
		downService = cfg.filter().service("OutboundDown");
		// the shipped endpoints name the app on ports 8081 and 8443: here they name the remote servers
		url("OutboundService/forward/destination", base() + "/remote");
		// Keeps the shipped TLS URL and swaps only ":8443/" for the TLS server's port.
		url("OutboundService/forwardTls/destination", cfg.filter().findObject("OutboundService/forwardTls/destination", true).getAttrVal("url")
				.replace(":8443/", ":" + remoteTls.getAddress().getPort() + "/"));
		url("OutboundService/endpoints/echo", base() + "/alive");
		url("OutboundSoap/dispatch/destination", base() + "/dispatched");
		url("OutboundSoap/route/route/destination", base() + "/routed");
		url("OutboundSoap/setup/setup/target", base() + "/setUp");
		url("OutboundSoap/echoWse", base() + "/byUrl");
		// Started after the url rewrites so the services start with the local addresses.
		httpService.startMainService(new STLSysOut());
		soapService.startMainService(new STLSysOut());
		downService.startMainService(new STLSysOut());
		httpServer = new SusiHttpServer();
		// The two-argument config mock gives no URL pattern.
		httpServer.init(new SusiServletConfigMock("SUSI", "OutboundService"));
		soapServer = new SusiSoapServer();
		soapServer.init(new SusiServletConfigMock("SUSI", "OutboundSoap"));
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		httpService.stopMainService(new STLSysOut(), false);
		soapService.stopMainService(new STLSysOut(), false);
		downService.stopMainService(new STLSysOut(), false);
		httpServer.destroy();
		soapServer.destroy();
		// stop(0) closes the servers without waiting for open exchanges.
		remote.stop(0);
		remoteTls.stop(0);
	}

	private static String base() {
		return "http://localhost:" + remote.getAddress().getPort();
	}

	private static void url(String path, String url) throws Exception {
		// Changes the live configuration object, so every later lookup of the path sees the new
		// url.
		cfg.filter().findObject(path, true).setAttribute("url", url);
	}

	/** Records the request; answers a SOAP reply to SOAP requests, else "remote answer"; status 201 for a path with 201. */
	private static void answer(HttpExchange ex) throws java.io.IOException {
		// Recorded as method and URI with query on one line, then headers, a blank line and the
		// body.
		StringBuilder sb = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n");
		// Header names are lowercased and only the first value is kept, so tests match strings
		// like "x-test: 42".
		ex.getRequestHeaders().forEach((k, v) -> sb.append(k.toLowerCase()).append(": ").append(v.get(0)).append("\n"));
		String body = new String(ex.getRequestBody().readAllBytes());
		lastRq = sb.append("\n").append(body).toString();
		// Any body containing "Envelope" counts as SOAP.
		boolean soap = body.contains("Envelope");
		// With the test envelope, RelatesTo gets the MessageID uuid; if none is found it stays
		// empty.
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("MessageID[^>]*>([^<]*)<").matcher(body);
		byte[] rsp = (soap ? SOAP.replace("<a:To>TO</a:To>", "<a:RelatesTo>" + (id.find() ? id.group(1) : "") + "</a:RelatesTo>")
				.replace("urn:test:Ping", "urn:test:PingResponse").replace("Ping xmlns", "Pong xmlns") : "remote answer").getBytes();
		ex.getResponseHeaders().add("Content-Type", soap ? "application/soap+xml; charset=utf-8" : "text/plain");
		// A path containing 201, such as /remote/201, answers 201, else 200.
		ex.sendResponseHeaders(ex.getRequestURI().getPath().contains("201") ? 201 : 200, rsp.length);
		ex.getResponseBody().write(rsp);
		ex.close();
	}

	/** a GET for an empty body */
	private static SusiHttpServletResponseMock post(SusiHttpServer server, String target, String contentType, String body) throws Exception {
		// An empty body makes a GET without a body, as the doc comment says.
		byte[] b = body.getBytes();
		// X-Test is sent so forwarding of request headers can be checked at the remote side.
		String head = (body.isEmpty() ? "GET" : "POST") + " /SpiritACS/" + target + " HTTP/1.1\nHost: localhost:8081\nX-Test: 42\nContent-Type: " + contentType
				+ "\ncontent-length: " + b.length + "\n\n";
		// head.length() counts chars but is used as a byte offset, which holds for the ASCII head
		// built here.
		byte[] rq = Arrays.copyOf(head.getBytes(), head.length() + b.length);
		System.arraycopy(b, 0, rq, head.length(), b.length);
		// the mock drops sendError(sc, msg): keep both; its buffer is 0 bytes, so a status set after the body is lost
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock() {
			@Override
			public void sendError(int sc, String msg) throws java.io.IOException {
				setStatus(sc);
				getOutB().write(msg.getBytes());
			}

			@Override
			public void setStatus(int sc) {
				// Once body bytes exist, a later status is ignored, so the first status set before
				// the body wins.
				if (getOutB().size() == 0)
					super.setStatus(sc);
			}
		};
		server.doPost(new SusiHttpServletRequestMock(rq), rsp);
		return rsp;
	}

	private static String soap(String target, String to) throws Exception {
		// Cleared so a test can show no remote call happened by lastRq staying null.
		lastRq = null;
		// The action parameter of the content type carries the SOAP action.
		return post(soapServer, "OUTSOAP/" + target, "application/soap+xml; charset=utf-8; action=\"urn:test:Ping\"", SOAP.replace("TO", to)).getOutB().toString();
	}

	/** @return the error the server answers: the exception it throws or the status and body of an answer &gt;= 500 */
	private static String error(Call call) {
		try {
			Object o = call.run();
			// A response mock with status 500 or more yields "status body"; any other result
			// yields "no error".
			return o instanceof SusiHttpServletResponseMock rsp && rsp.getStatus() >= 500 ? rsp.getStatus() + " " + rsp.getOutB() : "no error";
		} catch (Throwable e) {
			// Exception and cause in one string, so a code in either, such as 00028, can be
			// matched.
			return e + " / " + e.getCause();
		}
	}

	private interface Call {
		Object run() throws Exception;
	}

	@Test
	public void testHttpForward() throws Exception {
		// /OUT/forward/201?a=1 reaches the remote as /remote/201?a=1: the rest of the path and the
		// query are appended to the destination url, and the remote's 201 is passed back.
		SusiHttpServletResponseMock rsp = post(httpServer, "OUT/forward/201?a=1", "text/plain", "hello remote");
		Assert.assertTrue(lastRq, lastRq.startsWith("POST /remote/201?a=1\n"));
		Assert.assertTrue(lastRq, lastRq.contains("x-test: 42") && lastRq.endsWith("\nhello remote"));
		// the connect properties of the destination
		Assert.assertTrue(lastRq, lastRq.contains("accept-encoding: identity") && lastRq.contains("connection: close"));
		Assert.assertEquals("remote answer", rsp.getOutB().toString());
		Assert.assertEquals(201, rsp.getStatus());
		long t = System.currentTimeMillis();
		// A GET to the closed endpoint must fail with code 00028 well inside five seconds.
		String e = error(() -> post(httpServer, "OUT/closed", "text/plain", ""));
		Assert.assertTrue(e, e.contains("00028"));
		Assert.assertTrue("no hang", System.currentTimeMillis() - t < 5000);
	}

	@Test
	public void testSoapDispatchAndSetup() throws Exception {
		Assert.assertTrue("dispatch answers Pong", soap("dispatch", "x").contains("Pong"));
		// The remote receives the request body, which still holds the Ping.
		Assert.assertTrue(lastRq, lastRq.startsWith("POST /dispatched") && lastRq.contains("Ping"));
		// AddressingRoutingHandler: to the WS-Addressing To, the url of a configured WSE
		Assert.assertTrue(soap("route", base() + "/byUrl").contains("Pong"));
		Assert.assertTrue(lastRq, lastRq.startsWith("POST /byUrl"));
		// WSESetupHandler: the WSE below the handler; WSESetupByUrlHandler: the configured WSE of the URL
		Assert.assertTrue(soap("setup", "x").contains("Pong"));
		Assert.assertTrue(lastRq, lastRq.startsWith("POST /setUp"));
		// with the forwardAction of the setup handler
		Assert.assertTrue(lastRq, lastRq.contains(">urn:test:Check</wsa:Action>"));
		// ForwardToWse names a URL for which a WSE is configured, so the call goes through.
		Assert.assertTrue(soap("byUrl?ForwardToWse=" + base() + "/byUrl", "x").contains("Pong"));
		Assert.assertTrue(lastRq, lastRq.startsWith("POST /byUrl"));
		// a URL no WSE is configured for is not called
		String fault = soap("byUrl?ForwardToWse=" + base() + "/other", "x");
		Assert.assertTrue(fault, fault.contains("Fault") && lastRq == null);
	}

	@Test
	public void testHttpsForward() throws Exception {
		Assert.assertEquals("remote answer", post(httpServer, "OUT/tls", "text/plain", "secret").getOutB().toString());
		// The shipped TLS url ends in /SpiritACS/OUT/echo, which the remote sees as the path.
		Assert.assertTrue(lastRq, lastRq.startsWith("POST /SpiritACS/OUT/echo\n") && lastRq.endsWith("\nsecret"));
		CI wse = (CI) cfg.filter().findObject("OutboundService/forwardTls/destination", true);
		// Without sslConfig the forward fails; localTls is set back in finally for later tests.
		wse.setAttribute("sslConfig", null);
		try {
			String e = error(() -> post(httpServer, "OUT/tls", "text/plain", "x"));
			Assert.assertTrue(e, e.contains("SSL configuration is null"));
		} finally {
			wse.setAttribute("sslConfig", "localTls");
		}
		// a trust store without the server's certificate
		CI trust = (CI) cfg.filter().findObject("localTrust", true);
		SSLConfigImpl tls = (SSLConfigImpl) cfg.filter().findObject("localTls", true);
		// sslSetupDone(false) is reset after each change of the trust store file: first to take in
		// the empty store, then to go back to the shipped one.
		trust.setAttribute("file", emptyStore().getAbsolutePath());
		tls.sslSetupDone(false);
		try {
			String e = error(() -> post(httpServer, "OUT/tls", "text/plain", "x"));
			Assert.assertTrue(e, e.startsWith("500 ") && e.contains("Unable to forward transaction"));
		} finally {
			trust.setAttribute("file", "testData/localTrust.p12");
			tls.sslSetupDone(false);
		}
	}

	@Test
	public void testWSECheckAlive() throws Exception {
		// The alive check calls the echo endpoint, rewritten to /alive in setup; OutboundDown's
		// check fails with ERROR.
		Assert.assertEquals(StatusAliveRsp.SUCCESS, ((SusiServiceImpl) httpService).alive(new STLSysOut(), httpService));
		Assert.assertTrue(lastRq, lastRq.startsWith("GET /alive"));
		Assert.assertEquals(StatusAliveRsp.ERROR, ((SusiServiceImpl) downService).alive(new STLSysOut(), downService));
	}

	@Test
	public void testConnectPropertiesApplied() throws Exception {
		WSEImpl wse = new WSEImpl(base() + "/props");
		// Each row gives key, value, active and payload: only active properties that aren't
		// payload should be sent, so X-Off and X-Payload are left out.
		for (String[] p : new String[][] { { "Accept-Encoding", "gzip", "true", "false" }, { "X-Off", "1", "false", "false" },
				{ "X-Payload", "1", "true", "true" }, { "X-Runtime", "config", "true", "false" } }) {
			WSEConnectPropertyImpl prop = new WSEConnectPropertyImpl();
			prop.setAttribute("key", p[0]);
			prop.setAttribute("value", p[1]);
			prop.setAttribute("active", p[2]);
			prop.setAttribute("payload", p[3]);
			wse.connectionProperties().connectProperties().put(prop.getKey(), prop);
		}
		URLConnectionSetup setup = new URLConnectionSetup();
		// The runtime value of X-Runtime must win over the configured value.
		setup.setRequestProp("X-Runtime", "runtime");
		// setup returns a URL; getResponseCode sends the request and waits for the answer.
		HttpURLConnection c = (HttpURLConnection) setup.setup(wse, new STLSysOut(), null).openConnection();
		Assert.assertEquals(200, c.getResponseCode());
		Assert.assertTrue(lastRq, lastRq.contains("accept-encoding: gzip") && lastRq.contains("x-runtime: runtime"));
		Assert.assertFalse(lastRq, lastRq.contains("x-off") || lastRq.contains("x-payload"));
	}

	/** a PKCS12 store without entries, password changeit */
	private static File emptyStore() throws Exception {
		File empty = File.createTempFile("emptyTrust", ".p12");
		// Removed when the JVM exits.
		empty.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading from null creates an empty store, which is saved as the file.
		ks.load(null, null);
		try (FileOutputStream out = new FileOutputStream(empty)) {
			ks.store(out, "changeit".toCharArray());
		}
		return empty;
	}

	@Test
	public void testTlsSetupChosenByCfgKey() throws Exception {
		File empty = emptyStore();
		CI root = new CI();
		ArrayList<CodeObject> childs = new ArrayList<CodeObject>();
		childs.add(cfgObject(new KeyStoreCfgImpl(), "trusting", "file", new File("spiritCfg/testData/localTrust.p12").getAbsolutePath(), "password", "changeit"));
		childs.add(cfgObject(new KeyStoreCfgImpl(), "empty", "file", empty.getAbsolutePath(), "password", "changeit"));
		childs.add(cfgObject(new SSLConfigImpl(), "good", "keyStore", "trusting", "trustStore", "trusting"));
		childs.add(cfgObject(new SSLConfigImpl(), "bad", "keyStore", "empty", "trustStore", "empty"));
		String url = "https://localhost:" + remoteTls.getAddress().getPort() + "/key";
		// Both WSEs use the same URL and differ only in sslConfig, so any difference in outcome
		// comes from the SSL setup chosen by that key.
		childs.add(cfgObject(new WSEImpl(url), "goodWse", "sslConfig", "good", "url", url));
		childs.add(cfgObject(new WSEImpl(url), "badWse", "sslConfig", "bad", "url", url));
		root.setChilds(childs);
		// Index 4 is goodWse and index 5 is badWse, in the order the children were added.
		HttpURLConnection good = (HttpURLConnection) new URLConnectionSetup().setup((WSEImpl) childs.get(4), new STLSysOut(), null).openConnection();
		Assert.assertEquals(200, good.getResponseCode());
		HttpURLConnection bad = (HttpURLConnection) new URLConnectionSetup().setup((WSEImpl) childs.get(5), new STLSysOut(), null).openConnection();
		// With the empty stores the handshake fails when getResponseCode sends the request.
		String e = error(() -> bad.getResponseCode());
		Assert.assertTrue(e, e.contains("SSL"));
		// The handlers kept under "/good" and "/bad" must be separate objects.
		Assert.assertNotSame(ClientHTTPSSocket.getSSLHandler("/good"), ClientHTTPSSocket.getSSLHandler("/bad"));
	}

	/**
	 * attrs are name and value pairs; an odd count would index past the end.
	 */
	private static CI cfgObject(CI o, String key, String... attrs) {
		o.setAttribute("key", key);
		for (int i = 0; i < attrs.length; i += 2)
			o.setAttribute(attrs[i], attrs[i + 1]);
		return o;
	}

	@Test
	public void testSusiHttpClientHidesHeaderValues() throws Exception {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// System.out is captured so the test can show the client's log doesn't print the header
		// value; the original stream is restored in finally.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			new com.lanbelor.susi.http.SusiHttpClient(new WSEImpl(base() + "/headers"), new STLSysOut(), "test", null, java.util.Map.of("Authorization", "Bearer token-1"), false)
					.httpRq(com.lanbelor.susi.http.SusiHttpClient.HttpMethod.GET);
		} finally {
			System.setOut(out);
		}
		Assert.assertTrue(lastRq, lastRq.contains("authorization: Bearer token-1"));
		Assert.assertFalse(printed.toString(), printed.toString().contains("token-1"));
	}

	@Test
	public void testSetupConnectPropertyGetsTransactionData() throws Exception {
		// a connect property valued from the transaction data that the forward hands to the SOAP client
		WSEConnectPropertyImpl prop = new WSEConnectPropertyImpl() {
			@Override
			public String value(Object inputData, Object stl) {
				// Reports whether the forward handed transaction data to the property.
				return inputData == null ? "none" : "given";
			}
		};
		prop.setAttribute("key", "X-Data");
		WSEImpl wse = (WSEImpl) cfg.filter().findObject("OutboundSoap/setup/setup/target", true);
		// Added to the shared WSE of the setup target and removed in finally.
		wse.connectProperties().put("X-Data", prop);
		try {
			Assert.assertTrue(soap("setup", "x").contains("Pong"));
			Assert.assertTrue(lastRq, lastRq.contains("x-data: given"));
		} finally {
			wse.connectProperties().remove("X-Data");
		}
	}

	@Test
	public void testForwardRepeatedHeader() throws Exception {
		// /remote/cookies is more specific than "/", so the JDK server picks this handler, which
		// adds two Set-Cookie values before the usual answer.
		remote.createContext("/remote/cookies", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "a=1");
			ex.getResponseHeaders().add("Set-Cookie", "b=2");
			answer(ex);
		});
		try {
			String cookies = post(httpServer, "OUT/forward/cookies", "text/plain", "").getMimeHeaders().getHeader("Set-Cookie")[0];
			// Both cookies must come back in the first Set-Cookie header value.
			Assert.assertTrue(cookies, cookies.contains("a=1") && cookies.contains("b=2"));
		} finally {
			remote.removeContext("/remote/cookies");
		}
	}

	@Test
	public void testAliveAnswersOnce() throws Exception {
		// a failure answered with a status report: the status goes before the body
		Assert.assertEquals(500, post(httpServer, "OUT/alive?testError=boom", "text/plain", "").getStatus());
		// a check slower than the timeout: the failure is the whole answer, the late check writes nothing
		remote.createContext("/slow", ex -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			answer(ex);
		});
		try {
			url("OutboundService/endpoints/echo", base() + "/slow");
			SusiHttpServletResponseMock rsp = post(httpServer, "OUT/alive?timeout=300", "text/plain", "");
			// Waits past the late answer, so anything the finished check might write would already
			// be in the body.
			Thread.sleep(1500);
			Assert.assertEquals(500, rsp.getStatus());
			Assert.assertFalse(rsp.getOutB().toString(), rsp.getOutB().toString().contains("is alive"));
		} finally {
			// Restores the shipped echo url and removes the slow context for later tests.
			url("OutboundService/endpoints/echo", base() + "/alive");
			remote.removeContext("/slow");
		}
	}

	@Test
	public void addressingCallsOnlyConfiguredUrls() throws Exception {
		// a To or a ReplyTo that no WSE is configured with is not called
		String fault = soap("route", base() + "/to");
		// A To that matches no configured WSE yields this fault, and lastRq staying null shows no
		// call was made.
		Assert.assertTrue(fault, fault.contains("Unable to load WSE from configuration") && lastRq == null);
		// The To is replaced with a ReplyTo to an unconfigured address, which echo answers with
		// 400.
		String rq = SOAP.replace("<a:To>TO</a:To>", "<a:ReplyTo><a:Address>" + base() + "/reply</a:Address></a:ReplyTo>");
		SusiHttpServletResponseMock rsp = post(soapServer, "OUTSOAP/echo", "application/soap+xml; action=\"urn:test:Ping\"", rq);
		Assert.assertEquals(400, rsp.getStatus());
	}

	@Test
	public void setupRevertRemovesAnAddedBodyAttribute() throws Exception {
		SusiHandlerImpl handler = (SusiHandlerImpl) cfg.filter().findObject("OutboundSoap/setup/setup", true);
		CI attrs = cfgObject(new CI(), "bodyAttributes", "mark", "x");
		// A bodyAttributes child with mark="x" is added to the setup handler, and classLoaded
		// makes the handler read its children again.
		handler.getChilds().add(attrs);
		handler.callBack().classLoaded();
		try {
			byte[] b = SOAP.replace("TO", "x").getBytes();
			String head = "POST /SpiritACS/OUTSOAP/setup HTTP/1.1\nHost: localhost:8081\nContent-Type: application/soap+xml; action=\"urn:test:Ping\"\ncontent-length: "
					+ b.length + "\n\n";
			byte[] rq = Arrays.copyOf(head.getBytes(), head.length() + b.length);
			System.arraycopy(b, 0, rq, head.length(), b.length);
			// handleSoapIntern returns the transaction data, so the request body can be inspected
			// after the forward.
			SusiSoapTransactionData data = (SusiSoapTransactionData) soapServer.handleSoapIntern(new SusiHttpServletRequestMock(rq), new SusiHttpServletResponseMock());
			Assert.assertTrue(lastRq, lastRq.contains("mark=\"x\""));
			// The remote saw mark="x", yet the request body in the transaction data no longer has
			// it after the revert.
			Assert.assertFalse(data.soapRqBodyRootElem().hasAttribute("mark"));
		} finally {
			handler.getChilds().remove(attrs);
			// Reloads after removal so later tests use the handler without bodyAttributes.
			handler.callBack().classLoaded();
		}
	}
}
