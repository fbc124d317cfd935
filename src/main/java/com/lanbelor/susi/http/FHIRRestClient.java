/*
 * Talks to a FHIR REST server through the inherited HTTP plumbing, either one request per call or
 * by collecting requests into a Bundle that is sent in one POST. Each direct call builds a
 * WSEWrapped with the target URL, calls connect, adds conditional headers to the returned
 * connection, runs processJson, and then reads status, ETag and Last-Modified from the last
 * connection into a FHIRRestRsp. Bundle work depends on call order: startTransaction or startBatch
 * creates the bundle field, the add methods append entries to it, and submitTransaction or
 * submitBatch posts it. The bundle stays in place after submission until the next start call
 * replaces it.
 */
package com.lanbelor.susi.http;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoCDR;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.endpoint.WSEConnectPropertyImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.log.obj.STLContentJSON;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class FHIRRestClient extends SusiHttpClient
{
	/**
	 * Snapshot of one HTTP exchange; every value except location comes from the constructor, and
	 * location is set afterwards through the package-private setter, which only the two create
	 * methods call.
	 */
	public class FHIRRestRsp
	{
		private int httpStatusCode;
		private String eTagVersion;
		private String httpRspText;
		private Date lastModified;
		private String location;
		private JSONObject jsonData;
		
		public FHIRRestRsp(int httpStatusCode, String httpRspText, String eTagVersion, Date lastModified, JSONObject jsonData)
		{
			this.httpStatusCode = httpStatusCode;
			this.httpRspText = httpRspText;
			this.eTagVersion = eTagVersion;
			this.lastModified = lastModified;
			this.jsonData = jsonData;
		}

		public String httpRspText()
		{
			return this.httpRspText;
		}

		void location(String location)
		{
			this.location = location;
		}
		
		public String location()
		{
			return location;
		}
		
		/**
		 * Extracts the resource id from the Location header. Example: in
		 * "base/Patient/123/_history/2", substring(0, i-1) drops the slash before "_history",
		 * giving "base/Patient/123", and the last token "123" is returned. Without "_history", the
		 * text after the last slash is returned, or the whole string if it has no slash; a null
		 * location gives null.
		 */
		public String idFromLocation()
		{
			if (location == null) return null;
			
			int i=location.indexOf("_history");
			
			if (i == -1)
			{
				// stl() resolves to the enclosing client's log, since this is a non-static inner
				// class.
				stl().notice("NO _history in location header - assume ID is last URL token");
				return location.substring(location.lastIndexOf("/")+1);
			}
			
			String s = location.substring(0,i-1);
			
			return s.substring(s.lastIndexOf("/")+1);
		}
		
		public int httpStatusCode()
		{
			return this.httpStatusCode;
		}
		
		public String eTagVersion()
		{
			return this.eTagVersion;
		}

		public Date lastModified()
		{
			return this.lastModified;
		}

		public JSONObject jsonData()
		{
			return this.jsonData;
		}
		
		@Override
		public String toString()
		{
			return "FHIRRestRsp[ http:"+this.httpStatusCode+"/"+this.httpRspText+", eTagVersion:"+this.eTagVersion+", location:"+this.location+", lastModified:"+this.lastModified+"]"; 
		}
		
		/**
		 * Returns the summary, optionally followed by the JSON data on a new line.
		 * @param includeData - append the JSON data if present
		 * @param pretty - indent the JSON data by 3
		 */
		public String toString(boolean includeData, boolean pretty) throws JSONException
		{
			return this.toString()+(includeData&&this.jsonData!=null?"\n"+this.jsonData.toString(pretty?3:0):"");
		}
	}
	
	/**
	 * Bundle under construction; it stays null until startTransaction or startBatch runs, and the
	 * add methods dereference it directly, so one of those must be called first.
	 */
	private JSONObject bundle = null;
	
	public FHIRRestClient(WSE wse, STL stl, String purpose, Set<String> successHttpRspCodes, boolean logContent)
	{
		super(wse, stl, purpose, successHttpRspCodes, logContent);
	}
	
	/**
	 * Replaces any earlier bundle with an empty transaction Bundle carrying a random UUID id, so
	 * entries added before this call are discarded.
	 */
	public void startTransaction() throws SException
	{
		bundle = new JSONObject();
		
		try
		{
			bundle.put("resourceType", "Bundle");
			bundle.put("id", UUID.randomUUID().toString());
			bundle.put("type", "transaction");
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	/**
	 * Same as startTransaction except that the Bundle type is "batch".
	 */
	public void startBatch() throws SException
	{
		bundle = new JSONObject();
		
		try
		{
			bundle.put("resourceType", "Bundle");
			bundle.put("id", UUID.randomUUID().toString());
			bundle.put("type", "batch");
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	/**
	 * Posting is identical for both kinds; only the "type" field set by the start method differs
	 * in the payload.
	 */
	public JSONObject submitBatch() throws SException
	{
		return submitTransaction();
	}
	
	/**
	 * Posts the bundle to the base URL itself rather than to a resource path, and returns
	 * processJson's result as is, without wrapping it in a FHIRRestRsp.
	 */
	public JSONObject submitTransaction() throws SException
	{
		WSE wseUsed = new WSEWrapped(wse(),wse().url());
		connect(wseUsed, HttpMethod.POST);
		
		return processJson(bundle);
	}
	
	
	public FHIRRestRsp createResourceWithResourceTypeDocForTheURL(JSONObject resource, String ifNonExists) throws SException
	{
		// Targets the base URL plus "/_doc", whatever the resource's resourceType is.
		WSE wseUsed = new WSEWrapped(wse(),wse().url()+"/_doc");
		
		// Connection property whose value is always the JSON content type, whatever input data or
		// log is passed to value.
		WSEConnectPropertyImpl val = new WSEConnectPropertyImpl()
		{
			private static final long serialVersionUID = 5221227470252059060L;

			public String key()
			{
				return "Content-Type";
			}
	
			public String value(Object inputData, Object stl) throws Exception
			{
				return "application/json";
			}	
		};
		
		// The property is added only when a property map exists and has no Content-Type key, so a
		// Content-Type that is already configured is kept.
		if (wseUsed.connectionProperties() != null && wseUsed.connectionProperties().connectProperties() != null && 
				wseUsed.connectionProperties().connectProperties().containsKey(val.key()) == false)
		{
			wseUsed.connectionProperties().connectProperties().put(val.key(), val);
		}
		
		HttpURLConnection connection = connect(wseUsed, HttpMethod.POST);
		
		// The header goes onto the connection returned by connect, and it must be set before
		// processJson handles the exchange.
		if (ifNonExists != null)
		{
			stl().debug("add If-None-Exist '"+ifNonExists+"' http header");
			connection.addRequestProperty("If-None-Exist", ifNonExists);
		}
		
		JSONObject rsp = processJson(resource);
		
		// getHeaderFieldDate yields -1 when the header is absent or cannot be parsed, and that
		// becomes a null lastModified below.
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		FHIRRestRsp rspFhir = new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
		
		// Only the create methods record Location, which idFromLocation needs in order to recover
		// the new id.
		rspFhir.location(responseHeader("Location"));
		
		return rspFhir;
	}
	
	public FHIRRestRsp createResource(JSONObject resource, String ifNonExists) throws SException
	{
		WSE wseUsed;
		
		try
		{
			// Example: resourceType "Patient" posts to base/Patient. A resource without
			// resourceType makes get throw, and the resource is logged at debug level before the
			// SException is raised.
			wseUsed = new WSEWrapped(wse(),wse().url()+"/"+resource.get("resourceType"));
		}
		catch(JSONException ex)
		{
			stl().debug(new STLContentJSON(resource,purpose()+"Rq"));
			throw new SException(SExceptionInfoCDR.UnableTOreadJSONAttribute,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
		
		HttpURLConnection connection = connect(wseUsed, HttpMethod.POST);
		
		if (ifNonExists != null)
		{
			stl().debug("add If-None-Exist '"+ifNonExists+"' http header");
			connection.addRequestProperty("If-None-Exist", ifNonExists);
		}
		
		JSONObject rsp = processJson(resource);
		
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		FHIRRestRsp rspFhir = new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
		
		rspFhir.location(responseHeader("Location"));
		
		return rspFhir;
	}
	
	/**
	 * Returns -1 when no bundle has been started, 0 when the bundle has no "entry" array yet, and
	 * otherwise the array's length.
	 */
	public int countTransactionEntries() throws SException
	{
		if (bundle==null) return -1;
		
		try
		{
			JSONArray arry = bundle.getJSONArray("entry", false);
			
			return arry == null ? 0 : arry.length();
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableTOreadJSONAttribute,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	public void addCreateResource(JSONObject resource, String ifNonExists) throws SException
	{
		JSONObject entry = new JSONObject();
		JSONObject request = new JSONObject();
		
		try
		{
			// fullUrl is a fresh random UUID rather than the resource id, unlike in
			// addUpdateResource.
			entry.put("fullUrl", UUID.randomUUID().toString());
			entry.put("resource",resource);
			entry.put("request",request);
			
			request.put("method", HttpMethod.POST);
			// The request url is the bare resourceType, so the entry is a POST to the type, and
			// ifNoneExist carries the conditional-create query.
			request.put("url", resource.get("resourceType"));
			
			if (ifNonExists != null)
			{
				request.put("ifNoneExist", ifNonExists);
			}
			
			// Entries accumulate under "entry" in the order in which the add methods are called.
			bundle.append("entry", entry);
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}

	public FHIRRestRsp updateResource(JSONObject resource, String ifMatchVersion) throws SException
	{
		return this.updateResource(resource, ifMatchVersion,null);
	}
	
	/**
	 * Builds the PUT URL from either the id or a condition. Example for "Patient": id "7" with no
	 * condition gives base/Patient/7, while condition "identifier=x" gives
	 * base/Patient?identifier=x even when an id is present, because a condition clears the id. The
	 * condition is appended without encoding.
	 */
	public FHIRRestRsp updateResource(JSONObject resource, String ifMatchVersion, String condition) throws SException
	{
		WSE wseUsed;
		
		try
		{
			String id = (String)resource.get("id",false);
			
			if (id == null && condition == null)
			{
				// This SException is not a JSONException, so the catch below does not rewrap it.
				throw new SException(SExceptionInfoCDR.UnsupportedOperation,"id and condition cannot be not null for update", purpose()+":"+wse().url());
			}
			
			if (condition != null) id = null;
			
			wseUsed = new WSEWrapped(wse(),wse().url()+"/"+resource.get("resourceType")+
					(id==null?"?"+condition:"/"+id));
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableTOreadJSONAttribute,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
		
		HttpURLConnection connection = connect(wseUsed, HttpMethod.PUT);
		
		if (ifMatchVersion != null)
		{
			stl().debug("add If-Match '"+ifMatchVersion+"' http header");
			connection.addRequestProperty("If-Match", ifMatchVersion);
		}
		
		JSONObject rsp = processJson(resource);
		
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		// Location is not recorded for updates, so idFromLocation returns null on this response.
		return new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
	}

	public FHIRRestRsp deleteResource(String resourceType, String id, String ifMatchVersion) throws SException
	{
		WSE wseUsed;
		
		// Avoids doubling the type prefix. Example with "Patient": both id "5" and id "Patient/5"
		// give base/Patient/5. A null resourceType uses the id as the whole relative path.
		if (resourceType != null && !id.startsWith(resourceType+"/"))
		{
			wseUsed = new WSEWrapped(wse(),wse().url()+"/"+resourceType+"/"+id);
		}
		else
		{
			wseUsed = new WSEWrapped(wse(),wse().url()+"/"+id);
		}
		
		HttpURLConnection connection = connect(wseUsed, HttpMethod.DELETE);
		
		if (ifMatchVersion != null)
		{
			stl().debug("add If-Match '"+ifMatchVersion+"' http header");
			connection.addRequestProperty("If-Match", ifMatchVersion);
		}
		
		 
		// Null is passed because a DELETE has no resource to send.
		JSONObject rsp = processJson(null);
		
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		return new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
	}
	
	public void addUpdateResource(JSONObject resource, String ifMatchVersion) throws SException
	{
		JSONObject entry = new JSONObject();
		JSONObject request = new JSONObject();
		
		try
		{
			// Unlike addCreateResource, fullUrl is the resource's own id and the request url is
			// resourceType/id. A missing id or resourceType raises a JSONException, which is
			// reported as UnableToCreateJsonObj.
			entry.put("fullUrl", resource.get("id"));
			entry.put("resource",resource);
			entry.put("request",request);
			
			request.put("method", HttpMethod.PUT);
			request.put("url", resource.get("resourceType")+"/"+resource.get("id"));
			
			if (ifMatchVersion != null)
			{
				request.put("ifMatch", ifMatchVersion);
			}
			
			bundle.append("entry", entry);
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	/**
	 * Delete entries carry only a request, with no fullUrl and no resource.
	 */
	public void addDeleteResource(String resourceType, String id) throws SException
	{
		JSONObject entry = new JSONObject();
		JSONObject request = new JSONObject();
		
		try
		{
			entry.put("request",request);
			
			request.put("method", HttpMethod.DELETE);
			request.put("url", resourceType+"/"+id);
			
			bundle.append("entry", entry);
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	/**
	 * Only value is URL-encoded; resourceType and valueName are inserted as given.
	 */
	public FHIRRestRsp readResourceByValue(String resourceType, String value, String valueName, String ifNonMatchVersion, String ifModifiedSince) throws SException
	{
		WSE wseUsed;
		
		// Example: ("Patient", "a|1", "identifier") gives base/Patient?identifier=a%7C1.
		wseUsed = new WSEWrapped(wse(),wse().url()+"/"+resourceType+"?"+valueName+"="+URLEncoder.encode(value, StandardCharsets.UTF_8));	
		
		// Conditional headers are added after connect and before processJson, and
		// If-Modified-Since is passed through as the caller's string, not formatted from a date.
		HttpURLConnection connection = connect(wseUsed, HttpMethod.GET);
		
		if (ifModifiedSince != null)
		{
			stl().debug("add If-Modified-Since '"+ifModifiedSince+"' http header");
			connection.addRequestProperty("If-Modified-Since", ifModifiedSince);
		}
		
		if (ifNonMatchVersion != null)
		{
			stl().debug("add If-None-Match '"+ifNonMatchVersion+"' http header");
			connection.addRequestProperty("If-None-Match", ifNonMatchVersion);
		}
		
		JSONObject rsp = processJson();
		
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		return new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
	}
	
	/**
	 * Reads one resource at base/resourceType/id with the same conditional headers as
	 * readResourceByValue; the id is not encoded.
	 */
	public FHIRRestRsp readResource(String resourceType, String id, String ifNonMatchVersion, String ifModifiedSince) throws SException
	{
		WSE wseUsed;
		
		wseUsed = new WSEWrapped(wse(),wse().url()+"/"+resourceType+"/"+id);
		
		HttpURLConnection connection = connect(wseUsed, HttpMethod.GET);
		
		if (ifModifiedSince != null)
		{
			stl().debug("add If-Modified-Since '"+ifModifiedSince+"' http header");
			connection.addRequestProperty("If-Modified-Since", ifModifiedSince);
		}
		
		if (ifNonMatchVersion != null)
		{
			stl().debug("add If-None-Match '"+ifNonMatchVersion+"' http header");
			connection.addRequestProperty("If-None-Match", ifNonMatchVersion);
		}
		
		JSONObject rsp = processJson();
		
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		return new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
	}
	
	/**
	 * Example: ("Organization", "identifier=|X") gives base/Organization?identifier=|X, since a
	 * missing "?" is prepended and the query is not encoded. A null resourceType searches at the
	 * base URL, and null queryParams sends no query at all.
	 */
	public FHIRRestRsp search(String resourceType, String queryParams) throws SException
	{
		if (queryParams != null && !queryParams.startsWith("?")) queryParams = "?"+queryParams;
		
		WSE wseUsed;
		
		wseUsed = new WSEWrapped(wse(),wse().url()+
				(resourceType!=null?"/"+resourceType:"")+
				(queryParams!=null?queryParams:""));
		
		connect(wseUsed, HttpMethod.GET);
		
		JSONObject rsp = processJson();
		
		long modified = lastURLConnection().getHeaderFieldDate("Last-Modified", -1);
		
		return new FHIRRestRsp(lastHttpRspStatus(), lastHttpRspMessage(), 
				lastURLConnection().getHeaderField("ETag"), modified==-1?null:new Date(modified),rsp);
	}
	
	/**
	 * Batch counterpart of readResourceByValue: it uses the same relative url with an encoded
	 * value, and the conditional headers become the entry's ifModifiedSince and ifNoneMatch
	 * request fields.
	 */
	public void addReadResourceByValue(String resourceType, String value, String valueName, String ifNonMatchVersion, String ifModifiedSince) throws SException
	{
		JSONObject entry = new JSONObject();
		JSONObject request = new JSONObject();
		
		try
		{
			entry.put("request",request);
			
			request.put("method", HttpMethod.GET);
			request.put("url", resourceType+"?"+valueName+"="+URLEncoder.encode(value, StandardCharsets.UTF_8));
			
			if (ifModifiedSince != null)
			{
				request.put("ifModifiedSince", ifModifiedSince);
			}
			
			if (ifNonMatchVersion != null)
			{
				request.put("ifNoneMatch", ifNonMatchVersion);
			}
			
			bundle.append("entry", entry);
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	/**
	 * Same as addReadResourceByValue, but addresses resourceType/id.
	 */
	public void addReadResource(String resourceType, String id, String ifNonMatchVersion, String ifModifiedSince) throws SException
	{
		JSONObject entry = new JSONObject();
		JSONObject request = new JSONObject();
		
		try
		{
			entry.put("request",request);
			
			request.put("method", HttpMethod.GET);
			request.put("url", resourceType+"/"+id);
			
			if (ifModifiedSince != null)
			{
				request.put("ifModifiedSince", ifModifiedSince);
			}
			
			if (ifNonMatchVersion != null)
			{
				request.put("ifNoneMatch", ifNonMatchVersion);
			}
			
			bundle.append("entry", entry);
		}
		catch(JSONException ex)
		{
			throw new SException(SExceptionInfoCDR.UnableToCreateJsonObj,ex.getMessage(), purpose()+":"+wse().url(),ex);
		}
	}
	
	/**
	 * Runs one search against a fixed endpoint with a console log and null success codes, then
	 * prints the summary with indented JSON.
	 */
	public static void main(String args[])
	{
		FHIRRestClient client = new FHIRRestClient(new WSEImpl("http://203.0.113.15:8081/SpiritHPD/REST/read"), new STLSysOut(), "", null, true);
		
		try
		{
			FHIRRestRsp rsp = client.search("Organization", "identifier=|NOEBIS");
			System.out.println(rsp.toString(true,true));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
