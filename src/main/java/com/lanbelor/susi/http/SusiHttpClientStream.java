/*
 * Sends one HTTP request over HttpURLConnection and returns the response body stream, logging each
 * step to the STL transaction log. A connect overload must run first: it opens the connection to
 * the WSE endpoint and sets headers and the method. process must then run once: it writes the
 * body, reads status and headers and checks the status against the success codes. The connection,
 * lastRspCode and the response headers are shared between these calls, which lets process detect a
 * missing connect or a second call; the accessors read that state afterwards.
 */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoCDR;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLContentJSON;
import com.lanbelor.translog.log.obj.STLException;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLRequestSize;
import com.lanbelor.translog.log.obj.STLResponseSize;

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

public class SusiHttpClientStream
{
	/**
	 * wseInit keeps the constructor's endpoint; wse follows the last connect(WSE, ...) and is used
	 * in error contexts.
	 */
	private WSE        wseInit;
	private WSE        wse;
	private STL        stl;
	private String     purpose;

	private HttpURLConnection urlConnection;

	public enum HttpMethod
	{   
	    GET,
	    PUT,    
	    POST,
	    DELETE
	}
	
	private boolean    logContent   = true;
	/**
	 * Codes are held as strings and compared with lastRspCode+"", e.g. "204"; null means only 200
	 * and 201 count as success.
	 */
	private Set<String>successHttpRspCodes;
	/**
	 * Failures with these codes still throw, but are logged at INFO instead of WARN and ERROR.
	 */
	private Set<String> noErrorLogHttpRspCodes = null;

	/**
	 * -1 means connect has run but process has not; process refuses to run twice unless connect
	 * resets it.
	 */
	private int lastRspCode = -1;
	private Map<String, List<String>>httpRspHeaders = null;	
	private Map<String, String>      httpRqHeaders  = null;	

	public SusiHttpClientStream(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, Map<String, String> httpRqHeaders, boolean logContent)
	{
		this.wseInit               = wse;
		this.wse                   = wse;
		this.stl                   = stl;
		this.purpose               = purpose;
		this.successHttpRspCodes   = successHttpRspCodes;
		this.httpRqHeaders         = httpRqHeaders;
		this.logContent            = logContent;
	}
	
	/**
	 * This form leaves httpRqHeaders and noErrorLogHttpRspCodes null.
	 */
	public SusiHttpClientStream(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, boolean logContent)
	{
		this.wseInit               = wse;
		this.wse                   = wse;
		this.stl                   = stl;
		this.purpose               = purpose;
		this.successHttpRspCodes   = successHttpRspCodes;
		this.logContent            = logContent;
	}
	
	public SusiHttpClientStream(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, Set<String> noErrorLogHttpRspCodes, boolean logContent)
	{
		this.wseInit               = wse;
		this.wse                   = wse;
		this.stl                   = stl;
		this.purpose               = purpose;
		this.successHttpRspCodes   = successHttpRspCodes;
		this.noErrorLogHttpRspCodes= noErrorLogHttpRspCodes;
		this.logContent            = logContent;
	}
	
	public HttpURLConnection connect(WSE wse, HttpMethod httpMethod) throws SException
	{
		return connect(wse, httpMethod, null);
	}

	/**
	 * Replaces the endpoint for this and every later connect and error message.
	 */
	public HttpURLConnection connect(WSE wse, HttpMethod httpMethod, String base64Assertion) throws SException
	{
		this.wse = wse;
		
		return connect(httpMethod, base64Assertion);
	}
	
	public HttpURLConnection connect(HttpMethod httpMethod) throws SException
	{
		return connect(httpMethod, null);
	}

	public HttpURLConnection connect(HttpMethod httpMethod, String base64Assertion) throws SException
	{
		// The log part opened here is closed in the finally block, even when setup fails.
		stl.startPart(this.getClass(), purpose);
		lastRspCode     = -1;

		// A null method falls back to POST.
		String method = httpMethod != null ? httpMethod.name() :  "POST";
		
		urlConnection = null;
		stl.getActPart().setIsCommunicationPart();
		
		try
		{
			URL url        = new URLConnectionSetup().setup(wse, stl, null);
			urlConnection  = (HttpURLConnection) url.openConnection();
	
			stl.debug("connect using method '" + method + "' to: " + url);
	
			// A fresh ID per connect is sent as the transportID header and also recorded as the
			// sub-transaction marker below.
			String transportID = UUID.randomUUID().toString();
	
			urlConnection.setRequestProperty("transportID", transportID);
			if (stl.contextID() != null && ! stl.contextID().isEmpty() )
			{
				urlConnection.setRequestProperty("contextID", stl.contextID());
			}
			stl.debug("url.getUserInfo() " + (url.getUserInfo() != null ? "***" : null));
			// User info from the URL, such as "user:pw", is Base64-encoded into a Basic
			// Authorization header.
			if (  url.getUserInfo()!= null)
			{
				String basicAuth = "Basic " + new String(Base64.getEncoder().encode(url.getUserInfo().getBytes()));
				
				stl.debug("urlConnection.setRequestProperty Authorization: Basic ***");
				urlConnection.setRequestProperty ("Authorization", basicAuth);
			}
	
			// setRequestProperty replaces an earlier value, so a Bearer assertion overrides Basic,
			// and a configured "Authorization" entry in httpRqHeaders overrides both.
			if (base64Assertion != null)
			{
	            urlConnection.setRequestProperty("Authorization", "Bearer " + base64Assertion);
	        }
			
			if (httpRqHeaders != null)
	        {
			    for (String header : httpRqHeaders.keySet())
	            {
	                urlConnection.setRequestProperty(header, httpRqHeaders.get(header));
	            }
	        }
		
			urlConnection.setRequestMethod(method);
	
			stl.addSubTransactionMarker(transportID);
		}
		catch (Throwable e)
		{
			// Any setup failure, including a rejected method name, is wrapped with purpose and URL
			// as context.
			throw new SException(SExceptionInfo.HttpRequestFailed, e.getMessage(), purpose + ":" + wse.url(), e);
		}
		finally
		{
			stl.stopActPart();
		}
		return urlConnection;
	}
	
	public InputStream process(final Object rqBody) throws SException
	{
		try
		{
			return processInt(rqBody);
		}
		catch (SException e)
		{
			throw e;
		}
	}
	
	private InputStream processInt(final Object rqBody) throws SException
	{
		// Cleared first so a failed call leaves no headers from an earlier request.
		httpRspHeaders = null;
		
		if (lastURLConnection() == null)
		{
			throw new SException(SExceptionInfo.HttpRequestFailed, "connect not called", purpose + ":" + wse.url());
		}
		else if (lastRspCode != -1)
		{
			throw new SException(SExceptionInfo.HttpRequestFailed, "process called twice without connect", purpose + ":" + wse.url());
		}
		
		stl.startPart(this.getClass(), purpose + "_process");
		stl.getActPart().setIsCommunicationPart();
		OutputStream outStream = null;
		try
		{
			byte[] message = null;
			
			// A null body sends no content, as for a plain GET.
			if (rqBody == null)
			{
				//do nothing
			}
			else if (rqBody instanceof JSONObject)
			{
				message = ((JSONObject)rqBody).toString(0).getBytes();
				if (this.logContent && stl.shouldLog().debug())
				{
					stl.debug(new STLContentJSON((JSONObject)rqBody, purpose + "Rq"));
				}
			}
			else if (rqBody instanceof byte[])
			{
				message = (byte[])rqBody;
				if (this.logContent && stl.shouldLog().debug())
				{
					stl.debug(new STLContentByteArray(message,purpose + "Rq"));
				}
			}
			else
			{
				// Caught below and rethrown as an SException like every other failure.
				throw new Exception("only JSONObject and byte[] is supported");
			}
		
			if (message != null)
			{
				stl.setRqSize(new STLRequestSize(message.length));
				stl.trace("process request content of size: " + message.length);
				
				// HttpURLConnection needs output enabled before getOutputStream is called.
				urlConnection.setDoOutput(true);

				outStream = urlConnection.getOutputStream();
				outStream.write(message);
			}
			
			// Asking for the response code completes the request, so the body must already be
			// written at this point.
			lastRspCode = urlConnection.getResponseCode();
			httpRspHeaders = urlConnection.getHeaderFields();
			stl.trace("getResponseCode is: " + lastRspCode + "/" + urlConnection.getResponseMessage());
			stl.trace("httpRspHeaders: " + httpRspHeaders);

			InputStream in;
			
			// Statuses 200 to 399 are read from the input stream, all others from the error
			// stream, which may be null.
			if (lastRspCode >= 200 && lastRspCode < 400)
			{
				in = urlConnection.getInputStream();
				if (in != null)
				{
					stl.debug("open HTTP-Inputstream [" + in.hashCode() + "]");
				}
			}
			else
			{
				in = urlConnection.getErrorStream();
				if (in != null)
				{
					stl.debug("open HTTP-Inputstream [" + in.hashCode() + "]");
				}
			}
			
			// With a configured set such as {"200", "204"}, status 201 fails here; the body is
			// read only to be logged before throwing.
			if (successHttpRspCodes != null)
			{
				stl.debug("process request check status against provided successHttpRspCodes");
				if (! successHttpRspCodes.contains(lastRspCode+""))
				{
					String rspMsg = "HttpStatus is: " + lastRspCode + ", txt:" + urlConnection.getResponseMessage();
					boolean errorLog = this.noErrorLogHttpRspCodes == null || ! this.noErrorLogHttpRspCodes.contains(lastRspCode+"");
					
					stl.log(errorLog ? STLLevel.WARN : STLLevel.INFO, rspMsg);
					
					byte[] httpRsp = null;
					if (in != null)
					{
						httpRsp = FileSystemUtil.readBytesFromStream(in);
						if (httpRsp != null)
						{
							stl.setRspSize(new STLResponseSize(httpRsp.length));
						}
					}
					
					if (httpRsp != null && httpRsp.length > 0)
					{
						stl.log(errorLog ? STLLevel.ERROR : STLLevel.INFO,new STLContentByteArray(httpRsp, purpose + "Rsp"));
					}
	
					throw new SException(SExceptionInfo.HttpRequestFailed, rspMsg, purpose + ":" + wse.url());
				}
				else
				{
					stl.debug("SUCCESS " + wse.url() + " -> HttpStatus is: " + lastRspCode + ", txt:" + urlConnection.getResponseMessage());
				}				
			}
			else if (lastRspCode != HttpURLConnection.HTTP_OK && lastRspCode != HttpURLConnection.HTTP_CREATED)
			{
				//default if no success/error code configured
				String rspMsg = "HttpStatus is: " + lastRspCode + ", txt:" + urlConnection.getResponseMessage();
				boolean errorLog = this.noErrorLogHttpRspCodes == null || ! this.noErrorLogHttpRspCodes.contains(lastRspCode+"");
				
				stl.log(errorLog ? STLLevel.WARN : STLLevel.INFO, rspMsg);
				
				byte[] httpRsp = null;
				if (in != null)
				{
					httpRsp = FileSystemUtil.readBytesFromStream(in);
					if (httpRsp != null)
					{
						stl.setRspSize(new STLResponseSize(httpRsp.length));
					}
				}
				
				if (httpRsp != null && httpRsp.length > 0)
				{
					stl.log(errorLog ? STLLevel.ERROR : STLLevel.INFO,new STLContentByteArray(httpRsp, purpose + "Rsp"));
				}

				throw new SException(SExceptionInfo.HttpRequestFailed, rspMsg, purpose + ":" + wse.url());
			}
			
			stl.debug("got success process response ");
			
			// the input stream stays open, it is handed to the caller
			return in;
		}
		catch (Throwable e)
		{
			stl.addException(STLLevel.ERROR, new STLException(e));
			throw new SException(SExceptionInfo.HttpRequestFailed, e.getMessage(), purpose + ":" + wse.url(), e);
		}
		finally
		{
			// Only the output stream is closed; the returned input stream belongs to the caller.
			if (outStream != null)
			{
				try
				{
					outStream.close();
				}
				catch (IOException e)
				{
					stl.notice(purpose + ":" + wse.url() + " 'unable to close outputstream' " + e.getMessage(), e);
				}
			}
			stl.stopActPart();
		}
	}

	public WSE wse()
	{
		return wseInit;
	}

	public WSE lastWse()
	{
		return wse;
	}

	public HttpURLConnection lastURLConnection()
	{
		return urlConnection;
	}
	
	/**
	 * Returns null before process has run, or when process failed before reading the headers.
	 */
	public Map<String, List<String>> getHttpRspHeaders() throws SException
	{
		try
		{
			return httpRspHeaders;
		}
		catch (Exception e)
		{
		    throw new SException(SExceptionInfoCDR.HttpStatusReadFailed, e.getMessage(), purpose + ":" + wse.url(), e);
		}
	}
	
	public String lastHttpRspMessage() throws SException
	{
		try
		{
			return lastURLConnection().getResponseMessage();
		}
		catch (IOException e)
		{
		    throw new SException(SExceptionInfoCDR.HttpStatusReadFailed, e.getMessage(), purpose + ":" + wse.url(), e);
		}
	}
	
	public int lastHttpRspStatus() throws SException
	{
		try
		{
			// After process this repeats the status already read; before it, the request is
			// completed now.
			return lastURLConnection().getResponseCode();
		}
		catch (IOException e)
		{
		    throw new SException(SExceptionInfoCDR.HttpStatusReadFailed, e.getMessage(), purpose + ":" + wse.url(), e);
		}
	}
	
	public String responseHeader(String name) throws SException
	{
		return urlConnection.getHeaderField(name);
	}
	
	public STL stl()
	{
		return stl;
	}

	public String purpose()
	{
		return purpose;
	}
}
