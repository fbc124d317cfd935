/*
 * Integration tests that post requests to an in-process SOAP server and check its answers for
 * status, alive, config, an unknown path and a stopped service. One service and one server are
 * built once per class and shared by all tests through static fields. The service is started
 * first, and then the server is initialised from a mock servlet config that names the same
 * service. Each test posts through the shared test base and reads the returned bytes as trimmed
 * text.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.susi.soap.SusiSoapServer;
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
public class TestSoapCallBacks {

	private Logger l = LogManager.getLogger(TestSoapCallBacks.class);
	
	/**
	 * Static so that the one server and service created in setUpBeforeClass are shared by every
	 * test and closed in tearDownAfterClass.
	 */
	private static SusiSoapServer server = null;
	private static SusiService service = null;
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		
		// initializes the test base
		TestBaseSusiSoap.instance();
		// Looks up the service named TestSoapService in the SUSI configuration; the mock servlet
		// config below names the same service.
		service = new SUSICfgAccess("SUSI").cs().filter().service("TestSoapService");
		service.startMainService(new STLSysOut());
		server = new SusiSoapServer();
		server.init(new SusiServletConfigMock("SUSI","TestSoapService"));
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// Stops the service before destroying the server, the reverse of the start-up order.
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
		String rsp = null;
		try {
			 rsp = new String(TestBaseSusiSoap.instance().httpPost(server, "config")).trim();
			System.out.println("R S P :" + rsp);
			// Passes only when the config dump contains the SOAP service element tag.
			if (rsp.indexOf("<com.lanbelor.susi.soap.SusiSoapService>")==-1)
				throw new Exception("config not returned :" + rsp);
		} catch (Exception e) {
			System.out.println(rsp);
			e.printStackTrace();
			Assert.fail("testConfiCallBack failed :" + e.getMessage());
		}
	}

	
	@Test
	public void testUnknownTransaction() {
		try {
			TestBaseSusiSoap.instance().httpPost(server, "urlNotKnown");
			// Reached only if the post succeeded; this exception is caught below, and because its
			// message lacks code 00009 the test fails.
			throw new Exception("Error should be thrown");
		} catch (Throwable e) {
			if (e.getMessage().indexOf("[susi:001:2:00009]")==-1)
				Assert.fail("testUnknownTransaction failed :" + e.getMessage());
		}
	}

	
	@Test
	public void testUnknownService() {
		try {
			// Stopping the shared service makes the status post fail with code 00008; the finally
			// block restarts it so the other tests in this class still find it running.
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

	
}
