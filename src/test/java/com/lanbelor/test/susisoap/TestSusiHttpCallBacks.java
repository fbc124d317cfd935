/*
 * Integration tests that drive an in-process HTTP server through its callback paths: status,
 * alive, config, info, an unknown path and a stopped service. The service TestHttpService is
 * started first, and then the server is initialised from a mock servlet config naming it. Both
 * live in static fields shared by all tests and are shut down after the class. Each test posts a
 * path through the shared test base and turns the reply bytes into trimmed text. It fails through
 * Assert.fail when the text lacks the expected marker or the call throws.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.test.base.TestBaseSusiSoap;
import com.lanbelor.translog.log.msg.STLSysOut;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Basic tests for Call Back calss
 * 
 *
 */
public class TestSusiHttpCallBacks {

	private Logger l = LogManager.getLogger(TestSusiHttpCallBacks.class);
	
	private static SusiHttpServer server = null;
	private static SusiService service = null;
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		
		// initializes the test base
		TestBaseSusiSoap.instance();
		service = new SUSICfgAccess("SUSI").cs().filter().service("TestHttpService");
			service.startMainService(new STLSysOut());
		server = new SusiHttpServer();
		// Runs after the service start, so the server is initialised with a service of the same
		// name already running.
		server.init(new SusiServletConfigMock("SUSI","TestHttpService"));
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		service.stopMainService(new STLSysOut(),false);
		server.destroy();
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testStatusCallBack() {
		try {
			// A status report follows the line '... status :STARTED', so the answer is searched for ':STARTED'.
			String rsp = new String(TestBaseSusiSoap.instance().httpPost(server, "status")).trim();
			System.out.println("R S P :" + rsp);
			if (!rsp.contains(":STARTED"))
				throw new Exception("status should be STARTED but is :" + rsp);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testStatusCallBack failed :" + e.getMessage());
		}
	}

	
	@Test
	public void testAliveCallBack() {
		try {
			String rsp = new String(TestBaseSusiSoap.instance().httpPost(server, "alive")).trim();
			System.out.println("R S P :" + rsp);
			if (!rsp.endsWith("is alive"))
				throw new Exception("status should be STARTED but is :" + rsp);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testAliveCallBack failed :" + e.getMessage());
		}
	}

	
	@Test
	public void testConfiCallBack() {
		try {
			String rsp = new String(TestBaseSusiSoap.instance().httpPost(server, "config")).trim();
			System.out.println("R S P :" + rsp);
			// The HTTP server's config reply must contain the HTTP service element tag; the SOAP
			// test looks for the SOAP service tag instead.
			if (rsp.indexOf("<com.lanbelor.susi.http.SusiHttpService>")==-1)
				throw new Exception("config not returned :" + rsp);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testConfiCallBack failed :" + e.getMessage());
		}
	}

	
	@Test
	public void testUnknownTransaction() {
		try {
			TestBaseSusiSoap.instance().httpPost(server, "urlNotKnown");
			// If the unknown path does not throw, this exception lands in the catch below and
			// fails the test, because its message lacks code 00009.
			throw new Exception("Error should be thrown");
		} catch (Throwable e) {
			if (e.getMessage().indexOf("[susi:001:2:00009]")==-1)
				Assert.fail("testUnknownTransaction failed :" + e.getMessage());
		}
	}

	
	@Test
	public void testUnknownService() {
		try {
			// Stops the shared service so the status post fails with code 00008; the finally block
			// restarts it for the other tests in this class.
			service.stopMainService(new STLSysOut(),false);
			TestBaseSusiSoap.instance().httpPost(server, "status");
			throw new Exception("Error should be thrown");
		} catch (Throwable e) {
			if (e.getMessage().indexOf("[susi:001:2:00008]")==-1)
				Assert.fail("testUnknownTransaction failed :" + e.getMessage());
		} finally {
			try {
				service.startMainService(new STLSysOut());
			} catch (CodeSystemException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	@Test
	public void testInfoCallBack() {
		try {
			// Sends an info request with include and exclude query parameters; the reply is only
			// printed, so this test fails only if the post throws.
			String rsp = new String(TestBaseSusiSoap.instance().httpPost(server, "info?include=GetXsd|childCOB&exclude=excluded")).trim();
			System.out.println(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testConfiCallBack failed :" + e.getMessage());
		}
	}

	


}
