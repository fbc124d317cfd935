/*
 * Runs the validation, transformation, FHIR query, registration and call-detail-record jobs
 * through a SusiHttpServer and a SusiSoapServer against a FhirServerStandIn servlet hosted by
 * Jetty on a free port. Setup copies the data directory and cuts one section out of
 * spiritCfg/SUSI.xml. It points that section's FHIR endpoint at the Jetty address, saves it as
 * code system SUSI9 in a temporary directory, and sets spirit.cfg.dir there before the code system
 * is read. call feeds raw HTTP bytes to a servlet and folds the status and the error message or
 * body into one string. stored reads the FHIR server directly to check what the jobs wrote, and
 * two tests change attributes of loaded configuration items at run time.
 */
package com.lanbelor.test.susisoap;

import com.lanbelor.codesystem.model.CI;
import com.lanbelor.generalpurpose.stl.Log4jUtils;
import com.lanbelor.json.JSONObject;
import com.lanbelor.stubs.fhir.FhirServerStandIn;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;
import com.lanbelor.susi.http.FHIRRestClient;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.susi.soap.SusiSoapServer;
import com.lanbelor.test.base.TestBaseSusiSoap;
import com.lanbelor.translog.log.msg.STLSysOut;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The validation, transformation, FHIR and call-detail-record jobs of spiritCfg/SUSI.xml (FhirHttpService,
 * TransformSoapService), run through the servlets against the FHIR stand-in started on a free localhost port.
 */
public class FhirJobsTest {

	private static final String PATIENT = "{\"resourceType\":\"Patient\",\"identifier\":[%s],\"name\":[{\"family\":\"Muster\",\"given\":[\"Max\"]}],\"birthDate\":\"1980-01-01\"}";
	/**
	 * Identifier objects for the PATIENT template, whose %s takes one or more of them joined by
	 * commas. Registration is expected to succeed with APP_ID plus SVNR_ID, and to fail with
	 * SVNR_ID alone or with APP_ID plus PORTAL_ID.
	 */
	private static final String APP_ID = "{\"system\":\"urn:oid:1.2.40.0.34.99.1\",\"value\":\"4711\"}";
	private static final String PORTAL_ID = "{\"system\":\"1.2.40.0.34.99.2\",\"value\":\"p-1\"}";
	private static final String SVNR_ID = "{\"system\":\"urn:oid:1.2.40.0.10.1.4.3.1\",\"value\":\"1234010180\"}";

	private static Server jetty;
	private static String fhirBase;
	/**
	 * Earlier value of spirit.cfg.dir, restored in the teardown; null means the property was
	 * unset.
	 */
	private static String cfgDirBefore;
	private static SusiService httpService;
	private static SusiService soapService;
	private static SusiHttpServer httpServer;
	private static SusiSoapServer soapServer;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		TestBaseSusiSoap.instance();
		Log4jUtils.setLogLevel("stl", Level.INFO);
		// Port 0 lets the operating system choose a free port on localhost; the chosen port is
		// read back after start.
		jetty = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler ctx = new ServletContextHandler("/");
		ctx.addServlet(new ServletHolder(new FhirServerStandIn()), "/fhir/*");
		jetty.setHandler(ctx);
		jetty.start();
		// The actual port is known only after start. fhirBase is used both in the rewritten
		// configuration and by the tests' own clients and searches.
		fhirBase = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/fhir";

		// the shipped configuration as code system SUSI9, its endpoints pointed at the stand-in
		File dir = Files.createTempDirectory("susi9").toFile();
		// The data directory is placed next to SUSI9.xml in the temporary directory, which becomes
		// the configuration directory below.
		FileUtils.copyDirectory(new File("spiritCfg/data"), new File(dir, "data"));
		String cfg = FileUtils.readFileToString(new File("spiritCfg/SUSI.xml"), StandardCharsets.UTF_8);
		// only the validation, transformation and FHIR part, so that no global key (SSL setups, servlets) is loaded twice
		cfg = cfg.substring(cfg.indexOf("<!-- validation"), cfg.indexOf("<!-- caching"));
		// The section runs from the validation marker comment up to, but not including, the
		// caching marker; if either marker is missing, indexOf gives -1 and substring throws. The
		// section is wrapped in its own SusiCfg root with key SUSI9, and every occurrence of the
		// configured FHIR base is replaced by the Jetty address.
		FileUtils.writeStringToFile(new File(dir, "SUSI9.xml"), "<SusiCfg key=\"SUSI9\">" + cfg
				.replace("http://localhost:8081/SpiritACS/fhir", fhirBase) + "</SusiCfg>", StandardCharsets.UTF_8);
		// setProperty returns the earlier value, which is kept for the teardown; the property is
		// set before SUSICfgAccess reads SUSI9.
		cfgDirBefore = System.setProperty("spirit.cfg.dir", dir.getPath());
		SusiCfg cs = new SUSICfgAccess("SUSI9").cs();
		httpService = cs.filter().service("FhirHttpService");
		httpService.startMainService(new STLSysOut());
		soapService = cs.filter().service("TransformSoapService");
		soapService.startMainService(new STLSysOut());
		httpServer = new SusiHttpServer();
		httpServer.init(new SusiServletConfigMock("SUSI9", "FhirHttpService"));
		soapServer = new SusiSoapServer();
		soapServer.init(new SusiServletConfigMock("SUSI9", "TransformSoapService"));
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		httpService.stopMainService(new STLSysOut(), false);
		soapService.stopMainService(new STLSysOut(), false);
		httpServer.destroy();
		soapServer.destroy();
		jetty.stop();
		// System.setProperty rejects a null value, so an earlier unset property is restored by
		// clearing it.
		if (cfgDirBefore == null)
			System.clearProperty("spirit.cfg.dir");
		else
			System.setProperty("spirit.cfg.dir", cfgDirBefore);
	}

	/** status and body of the answer, or the messages of the exception and its causes */
	private static String call(HttpServlet server, String method, String uri, String contentType, String body) throws Exception {
		// The head carries Host, a Content-Type only when one is given, and the byte length of the
		// UTF-8 body; a null body gives Content-Length 0 and no body bytes.
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		String head = method + " " + uri + " HTTP/1.1\nHost: localhost:8081\n" + (contentType == null ? "" : "Content-Type: " + contentType + "\n")
				+ "Content-Length: " + b.length + "\n\n";
		SusiHttpServletRequestMock rq = new SusiHttpServletRequestMock((head + (body == null ? "" : body)).getBytes(StandardCharsets.UTF_8));
		// One-slot array so the anonymous response can keep the sendError message; when set, that
		// message replaces the body in the result.
		String[] error = new String[1];
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock() {
			@Override
			public void sendError(int sc, String msg) {
				setStatus(sc);
				error[0] = msg;
			}
		};
		// An exception from service becomes ERROR followed by the message of each throwable in its
		// cause chain, so a test can match a nested message.
		try {
			server.service(rq, rsp);
		} catch (Exception e) {
			String ret = "ERROR";
			for (Throwable t = e; t != null; t = t.getCause())
				ret += " " + t.getMessage();
			return ret;
		}
		// A negative status is reported as 200. For example, sendError(500, m) gives "500 m", and
		// a plain answer gives its status and the UTF-8 body.
		return (rsp.getStatus() < 0 ? 200 : rsp.getStatus()) + " " + (error[0] != null ? error[0] : rsp.getOutB().toString(StandardCharsets.UTF_8));
	}

	/** the resources of the type the stand-in answers to the search query */
	private static List<org.json.JSONObject> stored(String type, String query) throws Exception {
		// Searches the FHIR server directly over HTTP; query is appended as given, so it is either
		// empty or starts with ?.
		byte[] b = URI.create(fhirBase + "/" + type + query).toURL().openStream().readAllBytes();
		// Returns the resource of each bundle entry; org.json's getJSONArray throws when the
		// bundle has no entry array.
		org.json.JSONArray entries = new org.json.JSONObject(new String(b, StandardCharsets.UTF_8)).getJSONArray("entry");
		List<org.json.JSONObject> ret = new ArrayList<org.json.JSONObject>();
		for (int i = 0; i < entries.length(); i++)
			ret.add(entries.getJSONObject(i).getJSONObject("resource"));
		return ret;
	}

	@Test
	public void testFhirSchematronValidation() throws Exception {
		// A patient with an identifier passes validation; trim drops the whitespace around the
		// body text.
		String rsp = call(httpServer, "POST", "/validate", "application/json", String.format(PATIENT, APP_ID));
		Assert.assertEquals("200 resource is valid", rsp.trim());

		// No identifier and a birth date with only a year give one error and one warning, answered
		// as a JSON OperationOutcome with status 400.
		rsp = call(httpServer, "POST", "/validate", "application/json", "{\"resourceType\":\"Patient\",\"birthDate\":\"1980\"}");
		Assert.assertTrue(rsp, rsp.startsWith("400 {\"resourceType\":\"OperationOutcome\""));
		// role warning -> severity warning, no role -> error; the flag is the code of the details
		Assert.assertTrue(rsp, rsp.contains("{\"severity\":\"error\",\"code\":\"invalid\",\"details\":{\"coding\":[{\"code\":\"identifier\",\"display\":\"identifier\"}]},\"diagnostics\":\"A Patient needs an identifier with system and value.\""));
		Assert.assertTrue(rsp, rsp.contains("\"severity\":\"warning\""));
		// location holds the path of the failing node, written with Q{namespace} steps.
		Assert.assertTrue(rsp, rsp.contains("\"diagnostics\":\"The birth date 1980 is not a full date (YYYY-MM-DD).\",\"location\":[\"/Q{http://hl7.org/fhir}Patient[1]/Q{http://hl7.org/fhir}birthDate[1]\"]"));

		// An XML patient gets an XML OperationOutcome, and the family name that is present must
		// not be reported.
		rsp = call(httpServer, "POST", "/validate", "application/xml", "<Patient xmlns=\"http://hl7.org/fhir\"><name><family value=\"Muster\"/></name></Patient>");
		Assert.assertTrue(rsp, rsp.startsWith("400 <OperationOutcome xmlns=\"http://hl7.org/fhir\">") && rsp.contains("A Patient needs an identifier") && !rsp.contains("family name"));

		// An unsupported content type ends in status 500 with the message code and text.
		rsp = call(httpServer, "POST", "/validate", "text/plain", "x");
		Assert.assertTrue(rsp, rsp.startsWith("500 ") && rsp.contains("[susi:007:1:00001]") && rsp.contains("Content-Type is not supported"));
	}

	@Test
	public void testXsltTransformation() throws Exception {
		// SOAP 1.2 request with two name elements; the transformation is expected to rename the
		// query element and upper-case each name into a family element.
		String soap = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action>urn:lanbelor:PersonQuery</a:Action>"
				+ "<a:MessageID>urn:uuid:1</a:MessageID></s:Header><s:Body><t:PersonQuery xmlns:t=\"http://lanbelor.com/susi/test\"><t:name>Muster</t:name><t:name>Meier</t:name></t:PersonQuery></s:Body></s:Envelope>";
		String rsp = call(soapServer, "POST", "/transform", "application/soap+xml; charset=utf-8; action=\"urn:lanbelor:PersonQuery\"", soap);
		Assert.assertTrue(rsp, rsp.startsWith("200 ") && rsp.contains("<t:PatientQuery ") && rsp.contains("><t:family>MUSTER</t:family><t:family>MEIER</t:family></t:PatientQuery>"));
		// The source element must not remain in the answer.
		Assert.assertFalse(rsp, rsp.contains("<t:PersonQuery"));
	}

	@Test
	public void testUserRegistration() throws Exception {
		// the svnr identifier is no source identifier: one source identifier remains
		Assert.assertEquals("200 patient registered", call(httpServer, "POST", "/register", "application/fhir+json", String.format(PATIENT, APP_ID + "," + SVNR_ID)).trim());
		Assert.assertEquals("200 patient registered", call(httpServer, "POST", "/register", "application/fhir+xml",
				"<Patient xmlns=\"http://hl7.org/fhir\"><identifier><system value=\"1.2.40.0.34.99.2\"/><value value=\"p-7\"/></identifier></Patient>").trim());

		// With only the svnr identifier no source identifier remains, and APP_ID plus PORTAL_ID
		// gives two; both cases fail with the same code.
		String rsp = call(httpServer, "POST", "/register", "application/fhir+json", String.format(PATIENT, SVNR_ID));
		Assert.assertTrue(rsp, rsp.startsWith("500 ") && rsp.contains("[susi:001:2:00002]"));
		rsp = call(httpServer, "POST", "/register", "application/fhir+json", String.format(PATIENT, APP_ID + "," + PORTAL_ID));
		Assert.assertTrue(rsp, rsp.startsWith("500 ") && rsp.contains("[susi:001:2:00002]"));
	}

	@Test
	public void testQueryIdentifierSetter() throws Exception {
		// Seeds the FHIR server directly with a patient under a fresh identifier, one observation
		// for that patient and one for another subject, so each query below must narrow the
		// results to one.
		FHIRRestClient client = new FHIRRestClient(new WSEImpl(fhirBase), new STLSysOut(), "test", null, true);
		String pid = client.createResource(new JSONObject(String.format(PATIENT, "{\"system\":\"urn:oid:1.2.3.9\",\"value\":\"q-1\"}")), null).idFromLocation();
		String obs = "{\"resourceType\":\"Observation\",\"status\":\"final\",\"code\":{\"text\":\"%s\"},\"subject\":{\"reference\":\"Patient/%s\"}}";
		client.createResource(new JSONObject(String.format(obs, "weight", pid)), null);
		client.createResource(new JSONObject(String.format(obs, "height", "other")), null);

		// PIXm: identifier -> patient id, the forwarded search carries patient=<id>
		String rsp = call(httpServer, "GET", "/FHIRAPP/query/Observation?patient.identifier=urn:oid:1.2.3.9%7Cq-1", null, null);
		Assert.assertTrue(rsp, rsp.startsWith("200 ") && rsp.contains("\"total\":1") && rsp.contains("Observation?patient=" + pid) && rsp.contains("weight"));
		// PDQm: the referenced patient is read
		rsp = call(httpServer, "GET", "/FHIRAPP/query/Observation?patient=Patient/" + pid, null, null);
		Assert.assertTrue(rsp, rsp.contains("\"total\":1") && rsp.contains("weight"));
		// unknown patient: an empty bundle, no forward
		rsp = call(httpServer, "GET", "/FHIRAPP/query/Observation?patient=Patient/none", null, null);
		Assert.assertEquals("200 <Bundle xmlns=\"http://hl7.org/fhir\"/>", rsp);
		// An identifier that matches no patient is an error, unlike an unknown patient reference,
		// which gives an empty bundle.
		rsp = call(httpServer, "GET", "/FHIRAPP/query/Observation?patient.identifier=urn:oid:1.2.3.9%7Cq-2", null, null);
		Assert.assertTrue(rsp, rsp.startsWith("500 ") && rsp.contains("[susi:010:2:00002]"));
	}

	@Test
	public void testFhirRestClient() throws Exception {
		FHIRRestClient client = new FHIRRestClient(new WSEImpl(fhirBase), new STLSysOut(), "test", null, true);
		// A create answers 201, and the new id is read from the Location.
		FHIRRestClient.FHIRRestRsp rsp = client.createResource(new JSONObject(String.format(PATIENT, "{\"system\":\"urn:oid:1.2.3.8\",\"value\":\"r-1\"}")), null);
		Assert.assertEquals(201, rsp.httpStatusCode());
		String id = rsp.idFromLocation();

		rsp = client.readResource("Patient", id, null, null);
		Assert.assertEquals(200, rsp.httpStatusCode());
		Assert.assertTrue(rsp.jsonData().toString(), rsp.jsonData().toString().contains("Muster"));

		JSONObject changed = new JSONObject(String.format(PATIENT, "{\"system\":\"urn:oid:1.2.3.8\",\"value\":\"r-1\"}").replace("Muster", "Meier"));
		changed.put("id", id);
		// After one update the ETag carries version 2.
		rsp = client.updateResource(changed, null);
		Assert.assertEquals("W/\"2\"", rsp.eTagVersion());

		// Searches by an identifier token in system|value form; the total of 1 relies on the
		// system and value used only by this test.
		rsp = client.readResourceByValue("Patient", "urn:oid:1.2.3.8|r-1", "identifier", null, null);
		Assert.assertTrue(rsp.jsonData().toString(), rsp.jsonData().toString().contains("\"total\":1") && rsp.jsonData().toString().contains("Meier"));

		// Between startBatch and submitBatch the add calls are collected; the returned JSON holds
		// the create's status and the patient read in the same batch.
		client.startBatch();
		client.addCreateResource(new JSONObject("{\"resourceType\":\"Observation\",\"status\":\"final\",\"code\":{\"text\":\"batch\"}}"), null);
		client.addReadResource("Patient", id, null, null);
		JSONObject batch = client.submitBatch();
		Assert.assertTrue(batch.toString(), batch.toString().contains("201 Created") && batch.toString().contains("Meier"));
	}

	@Test
	public void testCallDetailRecords() throws Exception {
		// The cdr item is changed in place on the loaded configuration, and the loop leaves
		// bufferContents set to true.
		CI cdr = (CI) new SUSICfgAccess("SUSI9").cs().getCI("cdr");
		for (String buffer : new String[] { "false", "true" }) {
			cdr.setAttribute("bufferContents", buffer);
			// Counts the metadata resources before the call; each call must add exactly one, with
			// or without buffered contents.
			int before = stored("STLMetadata", "").size();
			Assert.assertEquals("200 logged", call(httpServer, "GET", "/FHIRAPP/cdr", null, null).trim());
			List<org.json.JSONObject> meta = stored("STLMetadata", "");
			Assert.assertEquals(buffer, before + 1, meta.size());
			// The newest metadata resource is taken to be the last entry, and its id links the
			// content resources through partOf.
			String logId = meta.get(meta.size() - 1).optString("id");
			Assert.assertEquals("httpRequest", meta.get(meta.size() - 1).optString("action"));
			// Each content resource is reduced to dsc:data so the lists can be matched as plain
			// strings.
			List<String> contents = stored("STLContent", "?partOf=" + logId).stream().map(c -> c.optString("dsc") + ":" + c.optString("data")).collect(Collectors.toList());
			Assert.assertTrue(buffer + contents, contents.contains("CONTENT_test:some test content as string logged as INFO level"));
			Assert.assertTrue(buffer + contents, contents.stream().anyMatch(c -> c.startsWith("java.lang.Exception:java.lang.Exception: this is a error exception")));
		}
	}

	@Test
	public void testValidationStatusBeforeBody() throws Exception {
		// A patient without an identifier and with a year-only birth date, which the validation
		// answers with 400 and an OperationOutcome.
		byte[] b = "{\"resourceType\":\"Patient\",\"birthDate\":\"1980\"}".getBytes(StandardCharsets.UTF_8);
		String head = "POST /validate HTTP/1.1\nHost: localhost:8081\nContent-Type: application/json\nContent-Length: " + b.length + "\n\n";
		// a response buffer of 0 bytes: a status or header set after the body is lost
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock() {
			@Override
			public void setStatus(int sc) {
				// Status and headers are dropped once any body byte is written, so the asserts
				// pass only if the servlet sets the status and Content-Type before writing the
				// body.
				if (getOutB().size() == 0)
					super.setStatus(sc);
			}

			@Override
			public void addHeader(String name, String value) {
				if (getOutB().size() == 0)
					super.addHeader(name, value);
			}
		};
		httpServer.service(new SusiHttpServletRequestMock((head + new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)), rsp);
		Assert.assertEquals(400, rsp.getStatus());
		Assert.assertEquals("application/json;charset=UTF-8", rsp.getMimeHeaders().getHeader("Content-Type")[0]);
		Assert.assertTrue(rsp.getOutB().toString(StandardCharsets.UTF_8).startsWith("{\"resourceType\":\"OperationOutcome\""));
	}

	@Test
	public void testQueryPatientRefUnchecked() throws Exception {
		// Looks up the handler item by its path within the service, and calls classLoaded on its
		// callback after each change to checkPatientRef.
		CI handler = (CI) new SUSICfgAccess("SUSI9").cs().filter().findObject("FhirHttpService/query/setIdentifier", true);
		FHIRRestClient client = new FHIRRestClient(new WSEImpl(fhirBase), new STLSysOut(), "test", null, true);
		String pid = client.createResource(new JSONObject(String.format(PATIENT, "{\"system\":\"urn:oid:1.2.3.7\",\"value\":\"u-1\"}")), null).idFromLocation();
		client.createResource(new JSONObject("{\"resourceType\":\"Observation\",\"status\":\"final\",\"code\":{\"text\":\"pulse\"},\"subject\":{\"reference\":\"Patient/" + pid + "\"}}"), null);
		handler.setAttribute("checkPatientRef", "false");
		((SusiHandlerImpl) handler).callBack().classLoaded();
		try {
			// the reference is forwarded as given
			String rsp = call(httpServer, "GET", "/FHIRAPP/query/Observation?patient=Patient/" + pid, null, null);
			Assert.assertTrue(rsp, rsp.startsWith("200 ") && rsp.contains("\"total\":1") && rsp.contains("pulse"));
		} finally {
			// Restores checkPatientRef to true and calls classLoaded again even when the asserts
			// fail, so later tests see the attribute back at true.
			handler.setAttribute("checkPatientRef", "true");
			((SusiHandlerImpl) handler).callBack().classLoaded();
		}
	}
}
