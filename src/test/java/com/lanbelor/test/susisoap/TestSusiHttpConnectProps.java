/*
 * Tests that open real HTTP POST connections to a web service endpoint with extra connection
 * properties applied. The first test builds an endpoint by hand and adds Connection and
 * Accept-Encoding properties. The second loads a preconfigured endpoint from the SUSI
 * configuration. Both hand the endpoint to URLConnectionSetup, open the result, require HTTP 200
 * and print the reply.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.resource.endpoint.WSEConnectPropertyImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.test.base.TestBaseSusiSoap;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.net.HttpURLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Basic tests for http connect properties
 * 
 *
 */
public class TestSusiHttpConnectProps {

	private Logger l = LogManager.getLogger(TestSusiHttpConnectProps.class);
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		
		// initializes the test base
		TestBaseSusiSoap.instance();
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	
	@Test
	public void testHttpConnectProp() {
		try {
			WSEImpl wse = new WSEImpl("http://host1.example:8081/SpiritACS/APP/status");
			WSEConnectPropertyImpl prop = new WSEConnectPropertyImpl();
			prop.setAttribute("key", "Connection");
			prop.setAttribute("value", "keep-alive");
			// Properties are stored under their key, so a second property with the same key would
			// replace the first.
			wse.connectionProperties().connectProperties().put(prop.getKey(),prop);
			prop = new WSEConnectPropertyImpl();
			prop.setAttribute("key", "Accept-Encoding");
			prop.setAttribute("value", "gzip,deflate");
			wse.connectionProperties().connectProperties().put(prop.getKey(),prop);
			// Runs once; the loop bound sets how many connections are opened.
			for (int i=0;i<1;i++) {
				// The object returned by setup is opened as an HTTP connection; this test passes
				// null as the transaction data, while the config test passes an empty anonymous
				// subclass.
				HttpURLConnection u = (HttpURLConnection) new URLConnectionSetup().setup(wse, new STLSysOut(new STLShouldLog(STLLevel.ALL)),null).openConnection();
				u.setRequestMethod("POST");
				// Any status other than 200 raises an exception with the server's response
				// message, which the catch turns into a test failure.
				if (u.getResponseCode()!=200) throw new Exception(u.getResponseMessage());
				byte[] httpRsp = FileSystemUtil.readBytesFromStream(u.getInputStream());
				System.out.println(new String(httpRsp));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testStatusCallBack failed :" + e.getMessage());
		}
	}

	@Test
	public void testHttpConnectPropFromCfg() {
		try {
			// Loads the endpoint named testHttpPropWse from the configuration instead of building
			// it in code.
			WSE wse = (WSE)new SUSICfgAccess("SUSI").cs().getCINotNull("testHttpPropWse");
			for (int i=0;i<1;i++) {
				HttpURLConnection u = (HttpURLConnection) new URLConnectionSetup().setup(wse, new STLSysOut(new STLShouldLog(STLLevel.ALL)),new SusiTransactionDataImpl() {
				}).openConnection();
				u.setRequestMethod("POST");
				if (u.getResponseCode()!=200) throw new Exception(u.getResponseMessage());
				byte[] httpRsp = FileSystemUtil.readBytesFromStream(u.getInputStream());
				System.out.println(new String(httpRsp));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testStatusCallBack failed :" + e.getMessage());
		}
	}

	


}
