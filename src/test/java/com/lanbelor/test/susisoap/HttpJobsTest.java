/*
 * Drives the servlets of the shipped configuration in-process. Each test builds a raw HTTP/1.1
 * request as bytes and hands it to a server's doPost through request and response mocks. It then
 * checks the status, body or exception message captured in an Rsp. The servers are created once
 * for the class by initialising servlets with a service name and URL pattern, and are destroyed
 * together after all tests. testStartStop replaces the shared spool field, so teardown and later
 * tests use the re-created instance.
 */
package com.lanbelor.test.susisoap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.service.SusiBaseServiceImpl;
import com.lanbelor.susi.http.SusiHttpErrorServer;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.SusiStartStopServlet;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.test.base.TestBaseSusiSoap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP jobs of the shipped SUSI configuration, through the servlets as web.xml joins them:
 * start/stop servlets for TestHttpService (APP), HttpJobsService (JOBS), HttpSpoolService (SPOOL)
 * and HttpErrorService, served under ERR by a SusiHttpErrorServer.
 */
public class HttpJobsTest {

	/**
	 * Static so every test reaches the same initialised servlets; errStart is never sent a request
	 * and is kept only so teardown destroys it, while err answers the ERR requests.
	 */
	private static SusiHttpServer app, jobs, spool, errStart, err;

	/** Answer of one request: status, body and the message of a ServletException, if any. */
	static class Rsp {
		/**
		 * status is copied from the mock after doPost; body and error start empty so the contains
		 * and endsWith checks never meet null.
		 */
		int status;
		String body = "", error = "";
		/**
		 * Routing sendError to setStatus lets a test read an error status through getStatus like
		 * any other status.
		 */
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock() {
			@Override
			public void sendError(int sc, String msg) throws IOException {
				// a container answers with the status of sendError
				setStatus(sc);
			}
		};
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		// Loads the shared test configuration before any servlet init reads the SUSI
		// configuration.
		TestBaseSusiSoap.instance();
		app = startStop("TestHttpService", "APP");
		jobs = startStop("HttpJobsService", "JOBS");
		spool = startStop("HttpSpoolService", "SPOOL");
		// A null URL pattern: this servlet only starts and stops HttpErrorService, and requests
		// for it go to err.
		errStart = startStop("HttpErrorService", null);
		err = new SusiHttpErrorServer();
		err.init(new SusiServletConfigMock("SUSI", "HttpErrorService", "ERR"));
	}

	@AfterClass
	public static void tearDownAfterClass() {
		// Destroys in the reverse of creation order, the error server before the servlet that
		// started its service.
		for (SusiHttpServer s : new SusiHttpServer[] { err, errStart, spool, jobs, app })
			s.destroy();
	}

	private static SusiHttpServer startStop(String service, String urlPattern) throws Exception {
		SusiStartStopServlet s = new SusiStartStopServlet();
		s.init(new SusiServletConfigMock("SUSI", service, urlPattern));
		return s;
	}

	private static SusiBaseServiceImpl service(String key) throws Exception {
		// Looks the service up in the live configuration on each call, so started() reflects the
		// latest start or stop.
		return (SusiBaseServiceImpl) new SUSICfgAccess("SUSI").cs().filter().service(key);
	}

	private static Rsp rq(SusiHttpServer server, String method, String url, String headers, String body) {
		return rq(server, method, url, headers, body, null);
	}

	/** @param certs the client certificate chain the container puts in the request attribute, null for none */
	private static Rsp rq(SusiHttpServer server, String method, String url, String headers, String body, X509Certificate[] certs) {
		// The request line carries the real method even though doPost is always called; the Host
		// header is fixed.
		StringBuilder b = new StringBuilder(method + " " + url + " HTTP/1.1\nHost: localhost:8081\n");
		if (headers != null)
			b.append(headers).append('\n');
		if (body != null)
			b.append("Content-Type: text/plain\nContent-Length: " + body.length() + "\n");
		// The blank line ends the headers; a null body leaves nothing after it.
		b.append('\n').append(body != null ? body : "");
		Rsp r = new Rsp();
		// Starts at 200 so a handler that never sets a status reads as success.
		r.rsp.setStatus(200);
		try {
			server.doPost(new SusiHttpServletRequestMock(b.toString().getBytes()) {
				@Override
				public Object getAttribute(String name) {
					// Only the client certificate attribute is overridden; a null certs models a
					// request without a client certificate.
					return "jakarta.servlet.request.X509Certificate".equals(name) ? certs : super.getAttribute(name);
				}
			}, r.rsp);
		} catch (Exception e) {
			// Concatenating with "" stores a null message as "null", so later contains checks
			// don't throw.
			r.error = "" + e.getMessage();
		}
		// Read even after an exception, so the status set before the failure is kept.
		r.status = r.rsp.getStatus();
		r.body = new String(r.rsp.getOutB().toByteArray());
		return r;
	}

	static Rsp get(SusiHttpServer server, String url) {
		return rq(server, "GET", url, null, null);
	}

	/** the certificate of spiritCfg/testData/client_NAME.pem as a chain of one */
	static X509Certificate[] cert(String name) throws Exception {
		// The path is relative to the working directory; the file is closed by try-with-resources
		// after parsing.
		try (InputStream in = new FileInputStream("spiritCfg/testData/client_" + name + ".pem")) {
			return new X509Certificate[] { (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in) };
		}
	}

	@Test
	public void testStartStop() throws Exception {
		assertTrue(service("HttpSpoolService").started());
		// Destroying the start/stop servlet stops its service; the new servlet is stored back into
		// spool so later tests and teardown see a started instance.
		spool.destroy();
		assertFalse(service("HttpSpoolService").started());
		spool = startStop("HttpSpoolService", "SPOOL");
		assertTrue(service("HttpSpoolService").started());
	}

	@Test
	public void testAdminCallBacks() {
		assertTrue(get(app, "/APP/status?transaction=true").body.contains("HttpReceiving : /TestHttpService/csReport"));
		assertTrue(get(app, "/APP/status?class=true").body.contains("csReport (com.lanbelor.susi.http.callbacks.HttpConfigStatusCallBackHandler)"));
		// testError makes the alive check fail, answered with 503.
		Rsp r = get(app, "/APP/alive?testError=boom");
		assertEquals(503, r.status);
		assertTrue(r.body.contains("is NOT ok"));
		r = get(app, "/APP/config?printPath=true");
		// printPath alone lists only this service's paths; adding printRoot widens it to the whole
		// configuration, which includes HttpJobsService.
		assertTrue(r.body.contains("/TestHttpService/secure/auth") && !r.body.contains("/HttpJobsService"));
		assertTrue(get(app, "/APP/config?printPath=true&printRoot=true").body.contains("/HttpJobsService/echo"));
		assertTrue(get(app, "/APP/csReport?format=XML").body.contains("<CodeSystem key=\"SUSI\" loadStatus=\"SUCCESS\""));
		assertTrue(get(app, "/APP/csReport?format=JSON").body.contains("\"loadStatus\": \"SUCCESS\""));
		r = get(app, "/APP/info?include=secure&exclude=excluded");
		assertTrue(r.body.contains("\"path\": \"/TestHttpService/secure\"") && !r.body.contains("csReport"));
		assertEquals(200, get(app, "/APP/testSTL").status);
		assertTrue(get(app, "/APP/load").body.contains("CPLoadTest-ThreadContainer - threads: 2, ok: 2"));
	}

	@Test
	public void testRouting() {
		assertTrue(get(app, "/APP/order?id=42").body.contains("HttpReplyHandler answer"));
		// A non-numeric id fails with the same error code as an unknown URL, thrown from doPost
		// and kept in Rsp.error.
		assertTrue(get(app, "/APP/order?id=4x2").error.contains("[susi:001:2:00009]"));
		assertEquals(202, rq(app, "POST", "/APP/postOnly", null, "x").status);
		// postOnly answers a POST with 202 but throws for a GET.
		assertTrue(get(app, "/APP/postOnly").error.contains("[susi:001:2:00009]"));
		String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());
		assertEquals(200, rq(app, "GET", "/APP/secure", basic, null).status);
		// Replacing the last four Base64 characters spoils the credentials, so the answer is 401
		// with a Basic challenge.
		Rsp r = rq(app, "GET", "/APP/secure", basic.substring(0, basic.length() - 4) + "AAAA", null);
		assertEquals(401, r.status);
		assertTrue(r.rsp.getMimeHeaders().getHeader("WWW-Authenticate")[0].startsWith("Basic realm="));
		assertEquals(204, get(app, "/APP/statusCode").status);
		assertTrue(rq(jobs, "POST", "/JOBS/v1/echo", null, "hello").body.endsWith("hello"));
		// The v2 path of the echo fails with a different code than an unknown URL.
		assertTrue(get(jobs, "/JOBS/v2/echo").error.contains("[susi:001:2:00008]"));
		Rsp unknown = get(app, "/APP/urlNotKnown");
		assertEquals(500, unknown.status);
		assertTrue(unknown.error.contains("[susi:001:2:00009]"));
		assertTrue(get(err, "/ERR/alive").body.contains("error server is alive"));
		assertEquals(404, get(err, "/ERR/whatever").status);
	}

	@Test
	public void testCertificateFilter() throws Exception {
		// The same URL succeeds with alice's certificate but fails both with bob's and with none.
		assertTrue(rq(app, "GET", "/APP/certificate", null, null, cert("alice")).body.contains("HttpReplyHandler answer"));
		assertTrue(rq(app, "GET", "/APP/certificate", null, null, cert("bob")).error.contains("[susi:001:2:00009]"));
		assertTrue(get(app, "/APP/certificate").error.contains("[susi:001:2:00009]"));
	}

	@Test
	public void testResponders() {
		Rsp r = rq(app, "POST", "/APP/echo?createSession=true", null, "ping");
		assertTrue(r.body.contains("new HTTP session created :") && r.body.endsWith("ping"));
		assertEquals(202, get(app, "/APP/accepted").status);
		r = get(app, "/APP/file");
		assertTrue(r.body.contains("<fileRsp"));
		assertEquals("application/soap+xml", r.rsp.getMimeHeaders().getHeader("Content-Type")[0]);
		long t = System.currentTimeMillis();
		assertEquals(200, get(app, "/APP/delay").status);
		// The delay responder holds the answer for at least 300 ms.
		assertTrue(System.currentTimeMillis() - t >= 300);
		assertEquals(201, rq(app, "POST", "/APP/rest", null, "{}").status);
		assertEquals(200, rq(app, "PUT", "/APP/rest", null, "{}").status);
		// On the same rest URL, POST gives 201, PUT gives 200 and DELETE gives 500.
		assertEquals(500, rq(app, "DELETE", "/APP/rest", null, null).status);
	}

	@Test
	public void testInputLimits() throws Exception {
		String big = "x".repeat(3000);
		// 3000 bytes exceed the 1024-byte input limit of JOBS, while SPOOL echoes the whole body.
		assertTrue(rq(jobs, "POST", "/JOBS/v1/echo", null, big).error.contains("maximum input buffer size '1024' exceeded"));
		assertTrue(rq(spool, "POST", "/SPOOL/echo", null, big).body.endsWith(big));
		// maxConcurrentMessages 1, maxBlockingMessages 0: one request runs, one waits, the third is refused
		Rsp[] r = new Rsp[2];
		Thread[] td = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			// Each thread writes only its own slot of r.
			td[i] = new Thread(() -> r[n] = get(jobs, "/JOBS/v1/delay"));
			td[i].start();
			// The 200 ms pauses let each request reach the service before the next starts, so the
			// third meets one running and one waiting.
			Thread.sleep(200);
		}
		// The third request runs on the test thread and is refused at once.
		assertTrue(get(jobs, "/JOBS/v1/delay").error.contains("maxBlockingMessages :0"));
		// join waits for both delayed answers and makes the values the threads wrote into r
		// visible here.
		for (Thread x : td)
			x.join();
		assertEquals(200, r[0].status);
		assertEquals(200, r[1].status);
	}

	@Test
	public void testFileHeadersBeforeBody() throws Exception {
		// a response buffer of 0 bytes: a header added after the body is lost
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock() {
			@Override
			public void addHeader(String name, String value) {
				// A header is kept only while nothing has been written to the body.
				if (getOutB().size() == 0)
					super.addHeader(name, value);
			}
		};
		// Built without rq so the header-dropping mock is used in place of Rsp's.
		app.doPost(new SusiHttpServletRequestMock("GET /APP/file HTTP/1.1\nHost: localhost:8081\n\n".getBytes()), rsp);
		assertTrue(rsp.getOutB().toString().contains("<fileRsp"));
		// The Content-Type survives only if the file responder sets it before writing the body.
		assertEquals("application/soap+xml", rsp.getMimeHeaders().getHeader("Content-Type")[0]);
	}
}
