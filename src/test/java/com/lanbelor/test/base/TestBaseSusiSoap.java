/*
 * Gives tests one lazily created shared object that sets log4j levels for the com.lanbelor
 * loggers, adds a console appender, and builds bare HTTP request bytes to post to a servlet
 * through request and response mocks. instance() creates it on the first call and returns that
 * same object afterwards; httpPost also builds its message through instance(). main is a
 * standalone load loop against a fixed alive URL and does not touch the instance.
 */
package com.lanbelor.test.base;

import com.lanbelor.generalpurpose.stl.Log4jUtils;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.susi.http.SusiHttpServer;
import com.lanbelor.susi.http.mocks.SusiHttpServletRequestMock;
import com.lanbelor.susi.http.mocks.SusiHttpServletResponseMock;
import com.lanbelor.susi.soap.base.COBClassModelSoap;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestBaseSusiSoap {
    
    /**
     * Hold the current levels; changeLevel overwrites them and reapplies both.
     */
    private Level LEVEL_FOR_TESTCLASS = Level.DEBUG;
    private Level LEVEL_FOR_COM_SPIRIT = Level.INFO;
    private Logger cat_com_lanbelor;
    private Logger cat_com_lanbelor_test;

    /**
     * Read and set only inside the synchronized instance().
     */
    private static TestBaseSusiSoap instance = null;
    
    static {
    	COBClassModelSoap.init();
    }
    /**
     * Runs only on the first instance() call. "com.lanbelor" goes to INFO, "com.lanbelor.test" to
     * DEBUG, and ReleaseValidator is silenced.
     */
    private TestBaseSusiSoap(){
        cat_com_lanbelor =  LogManager.getLogger("com.lanbelor");
        cat_com_lanbelor_test =  LogManager.getLogger("com.lanbelor.test");
        Log4jUtils.setLogLevel(cat_com_lanbelor.getName(), LEVEL_FOR_COM_SPIRIT);
        Log4jUtils.setLogLevel(cat_com_lanbelor_test.getName(), LEVEL_FOR_TESTCLASS);
        Log4jUtils.setLogLevel("com.lanbelor.ehr.ws.state.ReleaseValidator", Level.OFF);
		Log4jUtils.addConsoleAppender("%-5p [%c{1}] %m%n", Level.ALL);
    }

/**
 * Always writes a GET request line with no Accept or content-type header; with soap null, neither
 * content-length nor a blank line is written.
 */
public byte[] createHttpMessage(String urlPart, byte[] soap) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("GET " + urlPart + " HTTP/1.1\n").getBytes());
		out.write(("Host: localhost:0000\n").getBytes());
		out.write(("User-Agent: SusiTest\n").getBytes());
		if (soap != null){
			out.write(("content-length: " + soap.length + "\n\n").getBytes());
			out.write(soap);
		}
		return out.toByteArray();
	}
	

/**
 * The test-package level comes first, then the level for the wider com.lanbelor logger.
 */
public void changeLevel(Level com_lanbelor_test, Level com_lanbelor){
	this.LEVEL_FOR_TESTCLASS = com_lanbelor_test;
	this.LEVEL_FOR_COM_SPIRIT = com_lanbelor;
	
	Log4jUtils.setLogLevel(this.cat_com_lanbelor_test.getName(), this.LEVEL_FOR_TESTCLASS);
	Log4jUtils.setLogLevel(this.cat_com_lanbelor.getName(), this.LEVEL_FOR_COM_SPIRIT);
}


	/**
	 * Posts a body-less GET for url and returns the response body without checking the status.
	 */
	public byte[] httpPost(SusiHttpServer server, String url) throws Exception{
		SusiHttpServletResponseMock rsp = new SusiHttpServletResponseMock();
		byte [] httpMsg = instance().createHttpMessage(url, null);
		SusiHttpServletRequestMock rq = new SusiHttpServletRequestMock(httpMsg);
		server.doPost(rq, rsp);
		return rsp.getOutB().toByteArray();
		
		

	}
	
	public static synchronized TestBaseSusiSoap instance(){
		if (instance == null) {
			instance = new TestBaseSusiSoap();
		}
		return instance;
	}
	
	public static void main(String[] args ) {
		// Three threads each make 1000 attempts; done is shared across the threads and counts each
		// attempt before its response code is read.
		for (int i = 0; i< 3; i++){
			Thread td = new Thread(){
				public void run(){
					for (int i=0; i<1000; i++) {
						try {
							HttpURLConnection con = (HttpURLConnection)new URL("http://server-two.example:8081/SGW/APP/alive?addStatusReport=true").openConnection();
							
							System.out.println("done :"+done.getAndIncrement());
							// A status below 400 is read from the input stream and 400 or above
							// from the error stream; the exception is caught below and printed,
							// and the loop goes on.
							if (con.getResponseCode() != 200){
								FileSystemUtil.copyInOut(con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), System.err); 
								throw new Exception((con.getResponseCode())+"");
							}
							con.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			td.start();
		}
		
	}
	
	static AtomicInteger done = new AtomicInteger();

}
