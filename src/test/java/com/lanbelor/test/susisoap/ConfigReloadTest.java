package com.lanbelor.test.susisoap;

import static org.junit.Assert.assertTrue;

import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.SusiStartStopServlet;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.test.base.TestBaseSusiSoap;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A changed configuration file is taken while the app runs, through a start/stop servlet as web.xml
 * joins it: the store's own thread reloads it, the requests run on the test's thread.
 */
public class ConfigReloadTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static File file;
	private static SusiHttpServer app;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		TestBaseSusiSoap.instance();
		file = dir.newFile("SUSI13.xml");
		write("first", true);
		CSStoreImpl.instance().getCS("SUSI13", file);
		SusiStartStopServlet s = new SusiStartStopServlet();
		s.init(new SusiServletConfigMock("SUSI13", "ReloadService", "R"));
		app = s;
	}

	@AfterClass
	public static void tearDownAfterClass() {
		app.destroy();
	}

	private static void write(String alive, boolean complete) throws Exception {
		write(alive, complete, "");
	}

	/** Writes the code system with the alive text and service attributes; an incomplete one leaves its elements unclosed. */
	private static void write(String alive, boolean complete, String serviceAttrs) throws Exception {
		long before = file.lastModified();
		String handler = "<Handler key=\"h\" callBack=\"com.lanbelor.susi.http.callbacks.";
		Files.writeString(file.toPath(), "<SusiCfg key=\"SUSI13\"><HttpService key=\"ReloadService\"" + serviceAttrs + ">"
				+ "<HttpTransaction key=\"alive\" stack=\"HttpReceiving\"><UriFilter key=\"uri\" uri=\".*alive\"/>"
				+ handler + "HttpAliveCallBackHandler\" successMessage=\"" + alive + "\"/></HttpTransaction>"
				+ "<HttpTransaction key=\"csReport\" stack=\"HttpReceiving\"><UriFilter key=\"uri\" uri=\".*csReport\"/>"
				+ handler + "HttpConfigStatusCallBackHandler\"/></HttpTransaction>" + (complete ? "</HttpService></SusiCfg>" : ""));
		file.setLastModified(Math.max(before + 2000, file.lastModified()));
	}

	/** @return the answer of url once it contains expected, or the last one after 10 s */
	private static String await(String url, String expected) throws Exception {
		String body = HttpJobsTest.get(app, url).body;
		for (int i = 0; i < 100 && !body.contains(expected); i++) {
			Thread.sleep(100);
			body = HttpJobsTest.get(app, url).body;
		}
		return body;
	}

	@Test
	public void testChangedFileIsTaken() throws Exception {
		write("second text", true);
		String body = await("/R/alive", "second text");
		assertTrue(body, body.contains("second text"));
	}

	@Test
	public void testBrokenFileKeepsOldInstance() throws Exception {
		write("good text", true);
		String body = await("/R/alive", "good text");
		assertTrue(body, body.contains("good text"));
		write("broken text", false);
		body = await("/R/csReport?format=XML", "<CodeSystem key=\"SUSI13\" loadStatus=\"FAILED\"");
		assertTrue(body, body.contains("<CodeSystem key=\"SUSI13\" loadStatus=\"FAILED\""));
		assertTrue(HttpJobsTest.get(app, "/R/alive").body.contains("good text"));
	}

	/** A reload that fails in the servlet (a size without a known unit) leaves the requests running. */
	@Test(timeout = 30000)
	public void testFailedServletReloadKeepsAnswering() throws Exception {
		write("bad size", true, " maxInputBufferSize=\"10 MiB\"");
		String body = await("/R/alive", "bad size");
		assertTrue(body, body.contains("bad size"));
	}
}
