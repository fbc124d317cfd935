package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoCDR;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLContentJSON;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLRequestSize;
import com.lanbelor.translog.log.obj.STLResponseSize;

import jakarta.xml.soap.SOAPException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class SusiHttpClient {

	/**
	 * HttpMethod to be used for preparation of java.net.HttpURLConnection
	 */
	public enum HttpMethod {
		GET,
		PUT,
		POST,
		DELETE
	};
	
	private WSE 						wseInit;
	private WSE 						wse;
	private STL 						stl;
	private String 						purpose;
	private HttpURLConnection 			urlConnection;
	private boolean 					logContent = true;
	private Set<String> 				successHttpRspCodes; 
	private Set<String> 				noErrorLogHttpRspCodes = null; 
	private int 						lastRspCode = -1;
	private Map<String,List<String>>	httpRspHeaders = null;	
	private Map<String,String> 			httpRqHeaders = null;	
	 

	/**
	 * wseInit stays the constructor endpoint that wse() returns. The wse field is replaced by the
	 * connect, httpRq and httpRqJson overloads that take a WSE, and every later request uses it.
	 */
	public SusiHttpClient(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, Map<String,String> httpRqHeaders, boolean logContent) {
		super();
		this.wseInit= wse;
		this.wse    = wse;
		this.stl = stl;
		this.purpose = purpose;
		this.successHttpRspCodes = successHttpRspCodes;		
		this.httpRqHeaders = httpRqHeaders;		
		this.logContent = logContent;
	}

	public SusiHttpClient(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, boolean logContent) {
		super();
		this.wseInit= wse;
		this.wse    = wse;
		this.stl = stl;
		this.purpose = purpose;
		this.successHttpRspCodes = successHttpRspCodes;		
		this.logContent = logContent;
	}

	public SusiHttpClient(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, Set<String> noErrorLogHttpRspCodes, boolean logContent) {
		super();
		this.wseInit= wse;
		this.wse    = wse;
		this.stl = stl;
		this.purpose = purpose;
		this.successHttpRspCodes = successHttpRspCodes;		
		this.noErrorLogHttpRspCodes = noErrorLogHttpRspCodes;		
		this.logContent = logContent;
	}

	/**
	 * Method establishes the java.net.HttpURLConnection
	 * @param wse WS Endpoint to use, kept as endpoint for subsequent connections
	 * @param method IN - HTTP-method to be used (GET,PUT,POST ...)
	 * @return java.net.HttpURLConnection
	 * @throws SException
	 */
	public HttpURLConnection connect(WSE wse, HttpMethod method) throws SException {
		return connect(wse,method, null);		
	}

	public HttpURLConnection connect(WSE wse, HttpMethod method, String base64Assertion) throws SException {
		this.wse    = wse;
		return connect(method, base64Assertion);		
	}

	
	/**
	 * Method establishes the java.net.HttpURLConnection (using already provided Endpoint)
	 * @param method IN - HTTP-method to be used (GET,PUT,POST ...)
	 * @return java.net.HttpURLConnection
	 * @throws SException
	 */
	public HttpURLConnection connect(HttpMethod method) throws SException {
		return connect(method, null);		
	}

	/**
	 * Method establishes the java.net.HttpURLConnection (using already provided Endpoint)
	 * @param method IN - HTTP-method to be used (GET,PUT,POST ...), POST if null
	 * @param base64Assertion optional assertion, sent as Bearer authorization
	 * @return java.net.HttpURLConnection
	 * @throws SException
	 */
	public HttpURLConnection connect(HttpMethod method, String base64Assertion) throws SException {
		// The log part is always closed in the finally block, even when the setup fails.
		stl.startPart(this.getClass(), purpose); 
		lastRspCode = -1;
		// A null method means POST.
		String methodStr = method != null ? method.name() : HttpMethod.POST.name();

		urlConnection = null;
		stl.getActPart().setIsCommunicationPart();
		try {
		    
			URL url = new URLConnectionSetup().setup(wse, stl, null);			
            urlConnection = (HttpURLConnection) url.openConnection();
			stl.debug("connect using method '"+ methodStr +"' to: " + url);			
			// A new random transportID is created for each connection. It is sent as a header and
			// registered as the sub-transaction marker, so both sides can match the exchange.
			String transportID = UUID.randomUUID().toString();
			urlConnection.setRequestProperty("transportID",transportID);
			
			// The contextID header is sent only when the log context has a non-empty id.
			if (stl.contextID() != null && !stl.contextID().isEmpty()) {
				urlConnection.setRequestProperty("contextID",stl.contextID());				
			}
			stl.debug("url.getUserInfo() "+ (url.getUserInfo() != null ? "***" : null));
			
			if (url.getUserInfo() != null) { 
				// The user info is sent base64-encoded as given, e.g. "a:b" becomes "Basic YTpi".
				String basicAuth = "Basic " + new String(Base64.getEncoder().encode(url.getUserInfo().getBytes()));
				stl.debug("urlConnection.setRequestProperty Authorization:Basic ***");
				urlConnection.setRequestProperty("Authorization", basicAuth);				
			}

			
			
			// setRequestProperty replaces any earlier value. So when an assertion is given, the
			// Bearer value overwrites the Basic value taken from the URL user info.
			if (base64Assertion != null) { 
				urlConnection.setRequestProperty("Authorization", "Bearer " + base64Assertion);				
			}

			// These headers are set after both authorization steps. An "Authorization" entry here
			// therefore replaces both the Basic and the Bearer value.
			if (httpRqHeaders != null) {
				for (String header : httpRqHeaders.keySet()) {
					stl.debug("setRequestProperty ["+header+"] -> [***]");
					urlConnection.setRequestProperty(header, httpRqHeaders.get(header));
				}
			}			
			
			urlConnection.setRequestMethod(methodStr);
			stl.addSubTransactionMarker(transportID);
			
		} catch (Throwable e) {
			// Any failure, including URL setup, surfaces as HttpRequestFailed together with the
			// purpose and the endpoint URL.
			throw new SException(SExceptionInfo.HttpRequestFailed, e.getMessage(), purpose+":"+wse.url(), e); 
		} finally {
			stl.stopActPart();
		}
		return urlConnection;
	}

    /**
     * Method sends the request over the connection established by connect and reads the response.
     * @param rqBody IN - message to be sent ... either (JSONObject, byte[] or InputStream)
     * @return byte[] message READ, will be null if NO MSG!
     * @throws SException
     */
    public byte[] process(Object rqBody) throws SException {
        try {
            return processInt(rqBody);
        } catch (SException e) {
            throw e;
        }
    }

    /**
     * Method reads data from connection to a given cache file.
     * @param rqBody , Objekt to be send to server
     * @param chacheFile , the content will be written to this file.
     * @throws SException
     */
    public void processToFile(Object rqBody, File chacheFile) throws SException {
        try {
            processInt(rqBody, chacheFile);
        } catch (SException e) {
            throw e;
        }
    }

	private byte[] processInt(Object rqBody) throws SException {
		// Cleared first, so headers from an earlier request never appear as the result of this
		// one.
		httpRspHeaders = null;
		
		if (lastURLConnection() == null) throw new SException(SExceptionInfo.HttpRequestFailed, "connect not called", purpose+":"+wse.url());		
		// connect resets lastRspCode to -1 and process sets it from the response. So each connect
		// allows exactly one process call.
		if (lastRspCode != -1)           throw new SException(SExceptionInfo.HttpRequestFailed, "process called twice without connect", purpose+":"+wse.url());		

		stl.startPart(this.getClass(), purpose+"_process");
		stl.getActPart().setIsCommunicationPart();
		OutputStream outx = null;
		try {
			byte[] message = null;
			
			// A null body writes no output stream, so the request carries no body.
			if (rqBody != null) {
				if (rqBody instanceof JSONObject) {
					// The JSON text is encoded with the platform default charset.
					message = ((JSONObject)rqBody).toString(0).getBytes();
					// a JSON body is declared as such unless a content type was configured
					if (urlConnection.getRequestProperty("Content-Type") == null) urlConnection.setRequestProperty("Content-Type", "application/json");
					if (logContent && stl.shouldLog().debug()) stl.debug(new STLContentJSON((JSONObject)rqBody, purpose+"Rq"));
				} else if (rqBody instanceof byte[]) {
					message =(byte[])rqBody;
					if (logContent && stl.shouldLog().debug()) stl.debug(new STLContentByteArray(message, purpose+"Rq"));
				} else if (rqBody instanceof InputStream) {
					if (logContent && stl.shouldLog().debug()) stl.debug(new STLContentByteArray("Request as InputStream given.".getBytes(), purpose+"Rq"));
				} else {
					throw new Exception("only JSONObject and byte[] is supported");					
				}
			}
			
			if (message != null) {
				stl.setRqSize(new STLRequestSize(message.length));
				stl.trace("process request content of size: " + message.length);
				// setDoOutput must be called before getOutputStream, or the connection refuses to
				// provide the stream.
				urlConnection.setDoOutput(true);
				outx = urlConnection.getOutputStream();
				outx.write(message);
			} else if (rqBody != null && (rqBody instanceof InputStream)) {
                stl.trace("process request content of type InputStream ");
                urlConnection.setDoOutput(true);
                outx = urlConnection.getOutputStream();
                FileSystemUtil.copyInOut((InputStream)rqBody, outx);
			}
	
			
			// getResponseCode sends the request if it has not been sent yet. Any body must already
			// be written to the output stream at this point.
			lastRspCode = urlConnection.getResponseCode();
			httpRspHeaders = urlConnection.getHeaderFields();
			stl.trace("getResponseCode is: " + lastRspCode + "/"+ urlConnection.getResponseMessage());
			stl.trace("httpRspHeaders: " + httpRspHeaders);
			
			InputStream in;
			// Statuses 200 to 399 are read from the input stream. All other statuses are read from
			// the error stream, which may be null, and then no body is returned.
			if (lastRspCode >= 200 && lastRspCode < 400) {
				in = urlConnection.getInputStream();
			} else {
				in = urlConnection.getErrorStream();
			}
			
			
			byte[] httpRsp = null;
			if (in != null) {
				String contentEncoding=urlConnection.getHeaderField("Content-Encoding");
				// The header is compared case-insensitively and only gzip is decompressed. Any
				// other encoding is returned as delivered.
				if ("GZIP".equalsIgnoreCase(contentEncoding)) {
					httpRsp = unGzip(in);  
				} else {
					httpRsp = FileSystemUtil.readBytesFromStream(in);
				}
				
				if (httpRsp != null) {
					stl.setRspSize(new STLResponseSize(httpRsp.length));
				}
			}
			
			// The status is compared as a string, e.g. 204 is looked up as "204". Without a
			// success set, only 200 and 201 pass. Any other status, such as 204, throws even
			// though its body was already read.
			if (successHttpRspCodes != null) {
				stl.trace("process request check status against provided successHttpRspCodes");
				if (!successHttpRspCodes.contains(""+lastRspCode)) {
					String rspMsg = "HttpStatus is: " + lastRspCode + ", txt:"+ urlConnection.getResponseMessage();
					// Codes in noErrorLogHttpRspCodes are logged at INFO instead of WARN and
					// ERROR. They still throw.
					boolean errorLog = (noErrorLogHttpRspCodes == null || !noErrorLogHttpRspCodes.contains(""+lastRspCode));
					stl.log(errorLog ? STLLevel.WARN : STLLevel.INFO, rspMsg);
					if (httpRsp != null && httpRsp.length > 0) {
						stl.log(errorLog ? STLLevel.ERROR : STLLevel.INFO, new STLContentByteArray(httpRsp, purpose+"Rsp"));
					}
					// This SException is caught by the catch below, added to the log as ERROR, and
					// wrapped again in a new HttpRequestFailed.
					throw new SException(SExceptionInfo.HttpRequestFailed, rspMsg , purpose+":"+wse.url());	
				} else {
					stl.debug("SUCCESS "+ wse.url() + " -> HttpStatus is: " + lastRspCode + ", txt:"+ urlConnection.getResponseMessage());
				}
			} else if (lastRspCode != HttpURLConnection.HTTP_OK && lastRspCode != HttpURLConnection.HTTP_CREATED) {
				String rspMsg = "HttpStatus is: " + lastRspCode + ", txt:"+ urlConnection.getResponseMessage();
				boolean errorLog = (noErrorLogHttpRspCodes == null || !noErrorLogHttpRspCodes.contains(""+lastRspCode));
				stl.log(errorLog ? STLLevel.WARN : STLLevel.INFO, rspMsg);
				if (httpRsp != null && httpRsp.length > 0) {
					stl.log(errorLog ? STLLevel.ERROR : STLLevel.INFO, new STLContentByteArray(httpRsp, purpose+"Rsp"));
				}
				throw new SException(SExceptionInfo.HttpRequestFailed, rspMsg , purpose+":"+wse.url());	
			}				
			
			stl.trace("process response content of size: " + (httpRsp != null ? httpRsp.length : 0));
			if (logContent && stl.shouldLog().debug()) {
				if (httpRsp != null && httpRsp.length >0) stl.debug(new STLContentByteArray(httpRsp,purpose+"Rsp"));
			}
			return httpRsp;
		} catch (Throwable e) {
			stl.addException(STLLevel.ERROR, new STLException(e));
			throw new SException(SExceptionInfo.HttpRequestFailed, e.getMessage(), purpose+":"+wse.url(), e);
		}  finally {
			// Closing failures are only logged as a notice, so they never replace the result or
			// the exception of the request.
			if (outx!=null) {
				try {
					outx.close();
				} catch (IOException e) {
					stl.notice(purpose+":"+wse.url()+" 'unable to close outputstream' " + e.getMessage(), e); 
				}
			}
			stl.stopActPart();
		}
	}

    private void processInt(Object rqBody, File chacheFile) throws SException {
        httpRspHeaders = null;
        
        if (lastURLConnection() == null) throw new SException(SExceptionInfo.HttpRequestFailed, "connect not called", purpose+":"+wse.url());       
        if (lastRspCode != -1)           throw new SException(SExceptionInfo.HttpRequestFailed, "process called twice without connect", purpose+":"+wse.url());       

        stl.startPart(this.getClass(), purpose+"_process");
        stl.getActPart().setIsCommunicationPart();
        OutputStream outx = null;
        try {
            byte[] message = null;
            
            // Only JSONObject and byte[] bodies are accepted here. An InputStream body fails with
            // the exception below.
            if (rqBody != null) {
                if (rqBody instanceof JSONObject) {
                    message = ((JSONObject)rqBody).toString(0).getBytes();
                    if (logContent && stl.shouldLog().debug()) stl.debug(new STLContentJSON((JSONObject)rqBody, purpose+"Rq"));
                } else if (rqBody instanceof byte[]) {
                    message =(byte[])rqBody;
                    if (logContent && stl.shouldLog().debug()) stl.debug(new STLContentByteArray(message, purpose+"Rq"));
                } else {
                    throw new Exception("only JSONObject and byte[] is supported");                 
                }
            }
            
            if (message != null) {
                stl.setRqSize(new STLRequestSize(message.length));
                stl.trace("process request content of size: " + message.length);
                urlConnection.setDoOutput(true);
                outx = urlConnection.getOutputStream();
                outx.write(message);
            } 
    
            lastRspCode = urlConnection.getResponseCode();
            httpRspHeaders = urlConnection.getHeaderFields();
            stl.trace("getResponseCode is: " + lastRspCode + "/"+ urlConnection.getResponseMessage());
            stl.trace("httpRspHeaders: " + httpRspHeaders);
            
            InputStream in;
            if (lastRspCode >= 200 && lastRspCode < 400) {
                in = urlConnection.getInputStream();
            } else {
                in = urlConnection.getErrorStream();
            }
            
            
            // The raw body is written to the file without checking Content-Encoding. The input
            // stream is closed even when writing fails.
            if (in != null) {
                try {
                    FileSystemUtil.streamToFile(chacheFile, in);
                } finally {
                    in.close();
                }
                // The response size comes from the file length, and it is recorded only if the
                // file was created.
                if (chacheFile.exists()) {
                    stl.setRspSize(new STLResponseSize(chacheFile.length()));
                }
            }
            
            if (successHttpRspCodes != null) {
                stl.trace("process request check status against provided successHttpRspCodes");
                if (!successHttpRspCodes.contains(""+lastRspCode)) {
                    String rspMsg = "HttpStatus is: " + lastRspCode + ", txt:"+ urlConnection.getResponseMessage();
                    boolean errorLog = (noErrorLogHttpRspCodes == null || !noErrorLogHttpRspCodes.contains(""+lastRspCode));
                    stl.log(errorLog ? STLLevel.WARN : STLLevel.INFO, rspMsg);
                    // On a rejected status the file holds the error body, and it is read back only
                    // for logging.
                    byte[] httpRsp = FileSystemUtil.readFromFile(chacheFile);
                    if (httpRsp != null && httpRsp.length > 0) {
                        stl.log(errorLog ? STLLevel.ERROR : STLLevel.INFO, new STLContentByteArray(httpRsp, purpose+"Rsp"));
                    }
                    throw new SException(SExceptionInfo.HttpRequestFailed, rspMsg , purpose+":"+wse.url());   
                } else {
                    stl.debug("SUCCESS "+ wse.url() + " -> HttpStatus is: " + lastRspCode + ", txt:"+ urlConnection.getResponseMessage());
                }
            } else if (lastRspCode != HttpURLConnection.HTTP_OK && lastRspCode != HttpURLConnection.HTTP_CREATED) {
                String rspMsg = "HttpStatus is: " + lastRspCode + ", txt:"+ urlConnection.getResponseMessage();
                boolean errorLog = (noErrorLogHttpRspCodes == null || !noErrorLogHttpRspCodes.contains(""+lastRspCode));
                stl.log(errorLog ? STLLevel.WARN : STLLevel.INFO, rspMsg);
                byte[] httpRsp = FileSystemUtil.readFromFile(chacheFile);
                if (httpRsp != null && httpRsp.length > 0) {
                    stl.log(errorLog ? STLLevel.ERROR : STLLevel.INFO, new STLContentByteArray(httpRsp, purpose+"Rsp"));
                }
                throw new SException(SExceptionInfo.HttpRequestFailed, rspMsg , purpose+":"+wse.url());   
            }               
            
            stl.trace("process response content of size: " + chacheFile.length());
            if (logContent && stl.shouldLog().debug()) {
                if (chacheFile.length() >0) {
                    byte[] httpRsp = FileSystemUtil.readFromFile(chacheFile);
                    stl.debug(new STLContentByteArray(httpRsp,purpose+"Rsp"));
                }
            }
        } catch (Throwable e) {
            stl.addException(STLLevel.ERROR, new STLException(e));
            throw new SException(SExceptionInfo.HttpRequestFailed, e.getMessage(), purpose+":"+wse.url(), e);
        }  finally {
            if (outx!=null) {
                try {
                    outx.close();
                } catch (IOException e) {
                    stl.notice(purpose+":"+wse.url()+" 'unable to close outputstream' " + e.getMessage(), e); 
                }
            }
            stl.stopActPart();
        }
    }	
	
	
	/**
	 * Method reads data from connection;
	 * @param method IN - HTTP-method to be used (GET,PUT,POST ...)
	 * @return JSONObject data JSON read from server
	 * @throws SException
	 */
	public JSONObject httpRqJson(HttpMethod method) throws SException { 
		return httpRqJson(method, null);
	}

	/**
	 * Method reads data from connection;
	 * @param wse webservice endpoint to use
	 * @param rqBody IN - JSON message to be sent
	 * @return JSONObject data JSON read from server
	 * @throws SException
	 */
	public JSONObject httpRqJson(WSE wse, HttpMethod method, JSONObject rqBody) throws SException { 
		return httpRqJson(wse, method, rqBody, null);
	}

	/**
	 * Method reads data from connection;
	 * @param wse webservice endpoint to use
	 * @param rqBody IN - JSON message to be sent
	 * @return JSONObject data JSON read from server
	 * @throws SException
	 */
	public JSONObject httpRqJson(WSE wse, HttpMethod method, JSONObject rqBody, String base64Assertion) throws SException { 
		this.wse = wse;
		return httpRqJson(method, rqBody, base64Assertion);
	}

	
	/**
	 * Method reads data from connection;
	 * @param rqBody IN - JSON message to be sent
	 * @return JSONObject data JSON read from server
	 * @throws SException
	 */
	public JSONObject httpRqJson(HttpMethod method, JSONObject rqBody) throws SException { 
		return httpRqJson(method, rqBody, null);
	}

	/**
	 * Method reads data from connection;
	 * @param rqBody IN - JSON message to be sent
	 * @return JSONObject data JSON read from server
	 * @throws SException
	 */
	public JSONObject httpRqJson(HttpMethod method, JSONObject rqBody, String base64Assertion) throws SException { 
		// Each call opens a new connection and sends exactly one request. An empty or missing body
		// yields null rather than an empty object.
		byte[] data = httpRq(method, rqBody, base64Assertion);
		if (data != null && data.length > 0) {
			try {
				return new JSONObject(new String(data));
			} catch (JSONException e) {
				throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj, e.getMessage(), purpose+":"+wse.url(), e);
			}
		} else {
			return null;
		}
	}
	
    /**
     * Method process exsting connection and reads data from connection;
     * a JSON array response is wrapped into an object under the key "results".
     * @param body IN - message to be sent ... either (JSONObject, byte[] or InputStream)
     * @return JSONObject data JSON read from server
     * @throws SException
     */
    public JSONObject processJson(Object body) throws SException {
        // Requires a preceding connect. Without one, process throws "connect not called".
        byte[] data = process(body);
        if (data != null && data.length > 0) {
            try {
                String jsonData = new String(data);
                // Only an array starting directly with '[' is wrapped, e.g. "[1,2]" becomes
                // {"results":[1,2]}. Text with leading whitespace is parsed as an object.
                if (jsonData != null && jsonData.length() > 0 && jsonData.charAt(0) == '[') {
                	JSONArray jarray = new JSONArray(new String(data));
                	JSONObject  result = new JSONObject();
                	result.put("results", jarray); 
                	return result;
                } else {
                    return new JSONObject(new String(data));
                }
            } catch (JSONException e) {
                System.out.println("rsp-content:" + new String(data));
                throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj, e.getMessage(), purpose+":"+wse.url(), e);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Method process exsting connection and reads data from connection;
     * @return JSONObject data JSON read from server
     * @throws SException
     */
    public JSONObject processJson() throws SException {
        return processJson(null);
    }
	
	/**
	 * Method reads data from connection;
	 * @param method IN - HTTP-method to be used (GET,PUT,POST ...)
	 * @return byte[] message READ, will be null if NO MSG!
	 * @throws SException
	 */
	public byte[] httpRq(HttpMethod method) throws SException { 
		return httpRq(method,null);
	}

	
	/**
	 * Method reads data from connection;
	 * @param rqBody IN - message to be sent ... either (JSONObject, byte[] or InputStream)
	 * @return byte[] message READ, will be null if NO MSG!
	 * @throws SException
	 */
	public byte[] httpRq(HttpMethod method, Object rqBody) throws SException { 
		return httpRq(method,rqBody, null);
	}

	
	/**
	 * Method reads data from connection;
	 * @param rqBody IN - message to be sent ... either (JSONObject, byte[] or InputStream)
	 * @return byte[] message READ, will be null if NO MSG!
	 * @throws SException
	 */
	public byte[] httpRq(HttpMethod method, Object rqBody, String base64Assertion) throws SException { 
		// connect resets the request state, so httpRq can be called repeatedly on the same client.
		connect(method, base64Assertion);
		return process(rqBody);
	}

	
	/**
	 * Method reads data from connection;
	 * @param rqBody IN - message to be sent ... either (JSONObject, byte[] or InputStream)
	 * @return byte[] message READ, will be null if NO MSG!
	 * @throws SException
	 */
	public byte[] httpRq(WSE wse, HttpMethod method, Object rqBody) throws SException { 
		return httpRq(wse, method,rqBody, null);
	}

	
	/**
	 * Method reads data from connection;
	 * @param rqBody IN - message to be sent ... either (JSONObject, byte[] or InputStream)
	 * @return byte[] message READ, will be null if NO MSG!
	 * @throws SException
	 */
	public byte[] httpRq(WSE wse, HttpMethod method, Object rqBody, String assertion) throws SException { 
		this.wse = wse;
		return httpRq(method,rqBody, assertion);
	}

	/**
	 * Method to access Webservice endpoint used for construction of this client
	 * @return WSE
	 */
	public WSE wse()               { return wseInit; }	

	/**
	 * Method to access Webservice endpoint used for the last connection
	 * @return WSE
	 */
	public WSE lastWse() { return wse; }	

	/**
	 * Method to access HttpURLConnection used for the last request
	 * @return HttpURLConnection
	 */
	public HttpURLConnection lastURLConnection() { return urlConnection; }	

	
	/**
	 * Method returns the status message of the last finished HttpRequest
	 * @return String message
	 * @throws SException
	 */
	public String lastHttpRspMessage() throws SException   { 
		try {
			// Requires a preceding connect; before that lastURLConnection() is null.
			return lastURLConnection().getResponseMessage();
		} catch (IOException e) {
			throw new SException(SExceptionInfoCDR.HttpStatusReadFailed, e.getMessage(), purpose+":"+wse.url(), e);
		}
	}

	
	/**
	 * Method returns the response headers of the last finished HttpRequest
	 * @return response headers
	 * @throws SException
	 */
	public Map<String,List<String>> getHttpRspHeaders() throws SException   { 
		try {
			// Null before the first response and while a new request is being processed.
			return httpRspHeaders;
		} catch (Exception e) {
			throw new SException(SExceptionInfoCDR.HttpStatusReadFailed, e.getMessage(), purpose+":"+wse.url(), e);
		}
	}
	
	/**
	 * Method returns the status of the last finished HttpRequest
	 * @return HttpStatusCode
	 * @throws SException
	 */
	public int lastHttpRspStatus() throws SException   { 
		try {
			// On a connection that has not been processed yet, getResponseCode sends the request
			// itself. A later process call then throws because of the reset check.
			return lastURLConnection().getResponseCode();
		} catch (IOException e) {
			throw new SException(SExceptionInfoCDR.HttpStatusReadFailed, e.getMessage(), purpose+":"+wse.url(), e);
		}
	}

	/**
	 * Method to access Header of a response message
	 * @param name header name
	 * @return header value
	 * @throws SException
	 */
	public String responseHeader(String name)   throws SException { 
		// Requires a preceding connect; before that the connection is null.
		return urlConnection.getHeaderField(name);
	}

	/**
	 * Method to access STL (common used for construction of this client
	 * @return STL
	 */
	public STL stl()               { return stl; }	

	/**
	 * Method to access purpose used for construction of this client
	 * @return String
	 */
	public String purpose()               { return purpose; }	
	
	 private static byte[] unGzip(final InputStream inputStream) throws IOException, SOAPException {
		 byte[] ret = null;
		 if (inputStream != null) {
		        try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
		            // Closing the GZIPInputStream also closes the given stream. Data that is not
		            // valid gzip raises an IOException.
		            try(GZIPInputStream gis = new GZIPInputStream(inputStream)) {
		                IOUtils.copy(gis, baos);
		            }
		            ret = baos.toByteArray();
		        }
		 }
	     return ret;
	 }
}
