/*
 * Builds an in-process test harness around one configured service. The constructors load a
 * configuration, start the named service with a console transaction log, and initialise either a
 * SOAP or a plain HTTP servlet against a mock servlet config. The request methods assemble raw
 * HTTP/1.1 text, wrap it in request mocks and hand it to the servlet's doPost. They check the mock
 * response status before returning the body bytes. While useMock is true, which is the default, no
 * network is used; when it is false, httpRq and soapRq go over a real URL connection or the SOAP
 * client instead.
 */
package com.lanbelor.test.base;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.KeyStoreCfg;
import com.lanbelor.generalpurpose.stl.Log4jUtils;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.http.mocks.SusiServletConfigMock;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.SusiSoapServer;
import com.lanbelor.susi.soap.base.COBClassModelSoap;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.sun.xml.messaging.saaj.soap.ver1_1.SOAPMessageFactory1_1Impl;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class SusiTestBaseServer {
	/**
	 * Prefix joined with the ws argument in soapRq to form the endpoint URL; on the mock path it
	 * only appears in the request line.
	 */
	public String baseUrl = "http://server-one.example:8081/";
	private final SusiCfg cfg;
	public STLSoap stl;
	private KeyStoreCfg keyStore;
	/**
	 * Selects the in-process path in httpRq and soapRq; changed through setUseMock.
	 */
	private boolean useMock = true;
	/**
	 * Created once in the static block and shared by all instances; soapRq parses with the 1.2
	 * factory unless the request carried a SOAPAction value, then with the 1.1 one.
	 */
	private static SOAPMessageFactory1_2Impl soap12Factory;
	private static SOAPMessageFactory1_1Impl soap11Factory;

	private SusiHttpServer server;

	private SusiService service = null;
	/**
	 * Passed to the request mocks and to the servlet config; it is null when built by the
	 * newInstance overloads that take no urlPattern.
	 */
	private String urlPattern;
	static {
		// Runs once per class load, before any instance exists. The log configuration file is
		// resolved against the working directory, and an IOException is rethrown unchecked, so the
		// class fails to initialise instead of running without logging.
		try {
			Log4jUtils.configureFile(new File("STLlog4j.xml"));
		} catch (IOException e) {
			throw new RuntimeException("Unable to log4j configuration File", e);
		}
		COBClassModelSoap.init();
		soap12Factory = new SOAPMessageFactory1_2Impl();
		soap11Factory = new SOAPMessageFactory1_1Impl();
	}

	/**
	 * @param csName config.XML
	 * @param service susiService
	 */
	public SusiTestBaseServer(String csName, String keyStoreName,
			String service, String serverName, boolean useSoapServer, String urlPattern)
			throws Exception {
		
		// cfg is final, so it is set here before _init, which reads it for the key store and
		// service lookups.
		cfg = new SUSICfgAccess(csName).cs();
		// This overload logs at TRACE.
		_init(csName, keyStoreName, service, serverName, useSoapServer, urlPattern, STLLevel.TRACE);
	}
	
	public SusiTestBaseServer(String csName, String keyStoreName,
			String service, String serverName, boolean useSoapServer, String urlPattern, STLLevel stlLevel)
			throws Exception {
		cfg = new SUSICfgAccess(csName).cs();
		_init(csName, keyStoreName, service, serverName, useSoapServer, urlPattern, stlLevel);
	}

	/**
	 * Shared by both constructors. The log is created first because startMainService takes it, and
	 * the key store is looked up only for a non-null name. The service is started before the
	 * servlet is initialised, and any Throwable from init, errors included, is rethrown as a
	 * checked Exception.
	 */
	private void _init(String csName, String keyStoreName, String service, String serverName, boolean useSoapServer, String urlPattern, STLLevel stlLevel) throws Exception {
		this.urlPattern = urlPattern;
		stl = new STLSoapSysOut(new STLShouldLog(stlLevel));
		stl.contextID(UUID.randomUUID().toString());
		if (keyStoreName != null)
			keyStore = ((KeyStoreCfg)cfg.filter().findObject(keyStoreName, true));

		// The lookup result is cast, so a name that resolves to an object of another type fails
		// here with ClassCastException.
		this.service = ((SusiService)cfg.filter().findObject(service, true));
		this.service.startMainService(stl);

		if (useSoapServer)
			server = new SusiSoapServer();
		else
			server = new SusiHttpServer();

		stl.debug("init SusiServletConfigMock for servletName :" + serverName);
		try {
			server.init(new SusiServletConfigMock(csName, serverName, urlPattern));
		} catch (Throwable t) {
			throw new Exception(t);
		}

	}
	/**
	 * 
	 * @param susiServiceName eg For a service you must use the full description of the Code<br>
	 * 							/com/lanbelor/susi/http/SusiWEBServer<br>
							  	/com/lanbelor/susi/core/service/CCCExampleAsync<br>
							  	/com/lanbelor/susi/core/service/EchoSyncJSON
	 * @param servletName eg /soap
	 */
	public static SusiTestBaseServer newInstance(
			String cfgCS, String susiServiceName, String servletName, boolean useSoapServer, String urlPattern) throws Exception {
		// The overloads differ only in their defaults: only the last one passes a key store name,
		// the STLLevel overload passes no urlPattern, and the others log at TRACE.
		return new SusiTestBaseServer(cfgCS, null, susiServiceName, servletName, useSoapServer, urlPattern);
	}
	
	public static SusiTestBaseServer newInstance(
			String cfgCS, String susiServiceName, String servletName, boolean useSoapServer, STLLevel stlLevel) throws Exception {
		return new SusiTestBaseServer(cfgCS, null, susiServiceName, servletName, useSoapServer, null, stlLevel);
	}
	public static SusiTestBaseServer newInstance(
			String cfgCS, String susiServiceName, String servletName, boolean useSoapServer) throws Exception {
		return new SusiTestBaseServer(cfgCS, null, susiServiceName, servletName, useSoapServer, null);
	}
	public static SusiTestBaseServer newInstance(
			String cfgCS, String keyStoreName, String susiServiceName, String servletName, boolean useSoapServer) throws Exception {
		return new SusiTestBaseServer(cfgCS, keyStoreName, susiServiceName, servletName, useSoapServer, null);
	}

	/**
	 * Looks up any object by name path in the same configuration that the service and key store
	 * came from.
	 */
	public CodeObject accessSTSCfg(String namePath) throws CodeSystemException {
		return cfg.filter().findObject(namePath, true);
	}

	/**
	 * Posts the bytes unchanged, so in must already be a complete HTTP request, such as one from
	 * createHTTPBuffer; any status above 200 throws, 201 included.
	 */
	public byte[] httpPost(byte []in) throws Exception {
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock();
		SusiHttpServletRequestMock rq = new SusiHttpServletRequestMock(in, null, urlPattern);
		server.doPost(rq, rsp);
		if (rsp.getStatus() > 200)
			throw new Exception("httpRsp Status is :" + rsp.getStatus() + " / " + rsp.getStatusValue());
		return rsp.getOutB().toByteArray();
	}

	/**
	 * Uses GET even when data is given; a non-null body is still written after a content-length
	 * header.
	 */
	public byte [] httpRq(byte[] data, String urlPath) throws Exception  {
		return httpRq(data, "GET", urlPath);
	}
	public byte [] httpRq(byte[] data, String method, String urlPath) throws Exception {
		return httpRq(data, method, urlPath, null);
	}
	/**
	 * Holds the response of the most recent mock-path httpRq, including one that then threw for
	 * its status; the network path leaves it unchanged.
	 */
	public SusiHttpServletResponseMock lastRrsp;
	public SusiHttpServletResponseMock lastRrsp(){
		return lastRrsp;
	}

	/**
	 * Lines end with a bare newline, and introHeadData is inserted verbatim after the fixed
	 * headers, so each header in it must carry its own trailing newline.
	 */
	public byte [] httpRq(byte[] data, String method, String urlPath, String introHeadData) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// HTTP request format
		out.write((method + " " + urlPath + " HTTP/1.1\n").getBytes());
		out.write(("Host: localhost:0000\n").getBytes());
		out.write("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\n".getBytes());
		out.write(("User-Agent: SusiTest\n").getBytes());
		if (introHeadData != null) {
			System.out.println("headers:"+introHeadData);
			out.write(introHeadData.getBytes());
		}
		
		if (data != null) {
			out.write(("content-length: " + data.length + "\n").getBytes());
			out.write(("\n").getBytes());
			out.write(data);
		} else {
			out.write(("\n").getBytes());
		}
		
		if (useMock){
			System.out.println("use Mock:"+useMock+" url:"+urlPath);
			lastRrsp = new SusiHttpServletResponseMock();
			SusiHttpServletRequestMock rq = new SusiHttpServletRequestMock(out.toByteArray(), urlPath.substring(0, urlPath.indexOf(":")), urlPattern);
			System.out.println("rq:"+rq.getContentType());
			server.doPost(rq, lastRrsp);
			stl.info("httpRsp Status: " + lastRrsp.getStatus() + " / " + lastRrsp.getStatusValue());
			// Accepts 200 and 201, one status more than httpPost and soapRq allow; on failure, the
			// response body goes into the exception message.
			if (lastRrsp.getStatus() > 201)
				throw new Exception("httpRsp Status is: " + lastRrsp.getStatus() + " / " + lastRrsp.getStatusValue() + "\nBody:" + new String(lastRrsp.getOutB().toByteArray()));
			return lastRrsp.getOutB().toByteArray();
		}
		
		// Only data is sent here, not the header buffer built above; a null data sends no body.
		URLConnection uc = new URL(urlPath).openConnection();
		((HttpURLConnection) uc).setRequestMethod(method);
		if (data != null) {
			uc.setDoOutput(true);
			OutputStream outx = uc.getOutputStream();
			outx.write(data);
			outx.close();
		}
		// response
		uc.getInputStream();
		out = new ByteArrayOutputStream();
		FileSystemUtil.copyInOut(uc.getInputStream(), out);
		return out.toByteArray();
	}

	/**
	 * Passes no content type, so createHTTPBuffer picks the header form from the SOAP version.
	 */
	public SOAPMessage soapRq(SOAPMessage msg, String ws, String action) throws Exception {
		return soapRq(msg, ws, action, null);
	}

	public SOAPMessage soapRq(SOAPMessage msg, String ws, String action, String contentType) throws Exception{
		SOAPMessage rsp = null;
		WSE wse = new WSEImpl(baseUrl + ws);
		if (useMock ){
			// An empty quoted value ("\"\"") counts as absent, and the request then goes out as
			// SOAP 1.2; any other first value makes both the request headers and the response
			// parsing SOAP 1.1.
			String[] soapAction = msg.getMimeHeaders().getHeader("SOAPAction");
			String Soap1_1ActionStr = null;
			if (soapAction != null && soapAction.length > 0 && soapAction[0] != null)
				if (! soapAction[0].equals("\"\""))
					Soap1_1ActionStr = soapAction[0];
			// Only whether a SOAPAction value was found is passed on; the soapaction line written
			// later carries action, not the header value.
			byte[] buffer = wrapSoapToHttpBuffer(msg, baseUrl + ws, action, contentType, (Soap1_1ActionStr != null));
			SusiHttpServletResponseMock srsp = new SusiHttpServletResponseMock();
			SusiHttpServletRequestMock rq = new SusiHttpServletRequestMock(buffer);
			server.doPost(rq, srsp);
			if (srsp.getStatus() > 200){
				throw new Exception("httpRsp Status is :" + srsp.getStatus() + " / " + srsp.getStatusValue());
			}
			byte[] b = srsp.getOutB().toByteArray();
			ByteArrayInputStream in = new ByteArrayInputStream(b);
			
			if (Soap1_1ActionStr == null)
				rsp = soap12Factory.createMessage(srsp.getMimeHeaders(), in);
			else 
				rsp = soap11Factory.createMessage(srsp.getMimeHeaders(), in);
			
			try { // access the body once; errors are ignored here
				rsp.getSOAPBody();
			} catch (Exception e) {}
		} else {
			System.out.println("process soap to :"+ baseUrl + ws);
			rsp = new SusiSoapClient(wse, null, stl).processSoap(msg);
		}
		// Both paths end here, so the SOAP client's fault parsing sees the response body before
		// rsp is returned.
		SusiSoapClient.parseForSoapFault(rsp.getSOAPBody().getOwnerDocument(), null, wse, stl);
		return rsp;
	}

	
	
	
	
	 
	/**
	 * useSoap1_1 true sends action as a soapaction header with text/xml. False sends it as an
	 * action parameter of application/soap+xml.
	 */
	public byte [] wrapSoapToHttpBuffer(SOAPMessage soap, String url, String action, String contentType, boolean useSoap1_1) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		soap.writeTo(out);
		// The serialized message becomes the body, and action doubles as the SOAP 1.1 string only
		// when useSoap1_1 is set.
		return createHTTPBuffer("POST", url, out.toByteArray(), action, contentType, useSoap1_1? action : null);
	}
	
	/**
	 * With a null contentType this always yields the SOAP 1.2 header, since no 1.1 action string
	 * is passed.
	 */
	public byte [] createHTTPBuffer(String url, byte [] soap, String action, String contentType) throws Exception{
		return createHTTPBuffer("POST", url, soap, action, contentType, null);
	}
	public byte [] createHTTPBuffer(String method, String url, byte [] soap, String action, String contentType, String Soap1_1ActionStr) throws Exception{
		System.out.println("Soap1_1ActionStr :"+Soap1_1ActionStr);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((method +" " + url + " HTTP/1.1\n").getBytes());
		out.write(("Host: localhost:0000\n").getBytes());
		out.write("Accept: text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8\n".getBytes());
		out.write(("User-Agent: SusiTest\n").getBytes());
		// A given contentType replaces both forms, and no soapaction line is written whatever
		// Soap1_1ActionStr holds. For action "urn:a" and a null contentType, the 1.2 form writes
		// application/soap+xml with action="urn:a", while the 1.1 form writes text/xml plus
		// "soapaction: urn:a".
		if (contentType == null)
			if (Soap1_1ActionStr == null) {
				out.write(("content-type: application/soap+xml; charset=utf-8; action=\"" + action +"\"\n").getBytes());
			} else {
				out.write(("content-type: text/xml; charset=utf-8;\n").getBytes());
				out.write(("soapaction: " + action + "\n").getBytes());
			}
		else {
			out.write(("content-type:").getBytes());
			out.write(contentType.getBytes());
			out.write(("\n").getBytes());			
		}
		// With soap null, neither content-length nor a blank line follows, so the buffer ends
		// right after the last header.
		if (soap != null) {
			out.write(("content-length: " + soap.length + "\n").getBytes());
			out.write(("\n").getBytes());
			out.write(soap);
		}
		return out.toByteArray();
	}
	
	
	
	public SusiService getService(){
		return service;
	}
	public SusiHttpServer getServer() {
		return server;
	}

	public SusiCfg getCfg() {
		return cfg;
	}
	public STLSoap getStl() {
		return stl;
	}

	public KeyStoreCfg getKeyStore() {
		return keyStore;
	}

	public boolean isUseMock() {
		return useMock;
	}

	public void setUseMock(boolean useMock) {
		this.useMock = useMock;
	}
	public static SOAPMessageFactory1_2Impl getSoap12Factory(){
		return soap12Factory;
	}
}
