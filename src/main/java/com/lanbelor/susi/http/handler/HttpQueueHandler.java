/*
 * Queue handler that turns an incoming HTTP request into a forward entry. dataFile() supplies the
 * raw body bytes, and enrichFQEntry() records the destination, headers, method, and path with
 * query. isSuccessResponse() decides acknowledgement by checking the response status against a
 * configured set. classLoaded() reads destination, styUid (defaulting to the class's simple name),
 * the accepted codes and an optional newUrlPattern.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.obj.STLContent;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.handler.BaseQueueHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

public class HttpQueueHandler extends BaseQueueHandler<SusiHttpTransactionInstance>
{
	public static final String EVALUATE_Hl7V3FeedFqHandler = "HttpQueueHandler";
	public static final String HTTP_HEADERS_KEY = "HTTP_HEADERS";
	public static final String HTTP_METHOD_KEY = "HTTP_METHOD";
	public static final String HTTP_PATH_QUERY_KEY = "HTTP_PATH_QUERY";
	/**
	 * Parsed from "acceptedSuccessCodes", defaulting to 200, 201 and 202. A non-numeric entry
	 * throws NumberFormatException at class load.
	 */
	private Set<Integer> acceptedSuccessCodes = null;
	private String destination;
	private String styUid;
	/**
	 * When null, the forwarded path part is empty and only a query string can be passed on.
	 */
	private String newUrlPattern;

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		this.destination = this.handler().getAttrVal("destination");
		this.styUid = this.handler().getAttrVal("styUid", this.getClass().getSimpleName());
		this.acceptedSuccessCodes = this.handler().getAttrValStrgList("acceptedSuccessCodes", "200,201,202").stream().map(Integer::parseInt).collect(Collectors.toSet());
		this.newUrlPattern = this.handler().getAttrVal("newUrlPattern");
	}

	@Override
	public boolean isSuccessResponse(SusiHttpTransactionInstance trans) throws SException
	{
		// A missing response raises an exception rather than counting as failure.
		if (trans.data().httpRsp() == null)
			throw new SException(SExceptionInfoSoap.SoapRspIsNullAfterTransactionProcessing, "onlyQueueSuccessAck==true but the response message is null ", this.handler().buildCfgHierarchyInfo());

		return(this.isSuccess(trans));
	}

	/**
	 * Serializes the body of the incoming HTTP request.
	 */
	@Override
	public byte[] dataFile(SusiHttpTransactionInstance trans) throws SException
	{
		try
		{
			trans.stl().trace("serialize HTTP Request");
			// This reads the request input stream to its end, so the body can no longer be read
			// from that stream afterwards.
			return(IOUtils.toByteArray(trans.data().httpRq().getInputStream()));
		}
		catch (Throwable e)
		{
			throw(new SException(SExceptionInfo.UnableToSerializeObjectToByteArray, e.getMessage(), this.handler().buildCfgHierarchyInfo(), e));
		}
	}

	@Override
	public STLContent<?> stlContent(SusiHttpTransactionInstance trans) throws SException
	{
		return(null);
	}

	@Override
	public void addSubTransactionMarker(SusiHttpTransactionInstance trans, STLContent content) throws SException
	{
	}

	@Override
	public void enrichFQEntry(SusiHttpTransactionInstance trans, ForwardDto dto) throws SException
	{
		dto.setStyUid(this.styUid);
		// The service config name is always the fixed value "FQ_DIRECT", whatever the handler
		// configuration.
		dto.setServiceCfgName("FQ_DIRECT");
		dto.setDestination(this.destination);

		HttpServletRequest httpRequest = trans.data().httpRq();
		// Maps each header name to all of its values. Two Accept headers "a" and "b" give Accept →
		// [a, b].
		Map<String, List<String>> headersMap = Collections.list(httpRequest.getHeaderNames()).stream().collect(Collectors.toMap(Function.identity(), h -> Collections.list(httpRequest.getHeaders(h))));
		dto.setProp(HTTP_HEADERS_KEY, headersMap);
		dto.setProp(HTTP_METHOD_KEY, httpRequest.getMethod());

		String uAll = httpRequest.getRequestURI();
		String urlExt = "";
		if (this.newUrlPattern != null)
		{
			// The first occurrence of the pattern is used. URI "/ctx/proxy/foo/bar" with pattern
			// "/proxy" gives urlExt "/foo/bar". A URI without the pattern throws.
			int i = uAll.indexOf(this.newUrlPattern);
			if (i == -1)
				throw(new SException(SExceptionInfoSoap.UnableToCreateUrlFromCfgValue, "newUrlPattern did not match received URI" + uAll, this.handler().buildCfgHierarchyInfo()));
			urlExt = uAll.substring(i + this.newUrlPattern.length());
		}

		// The query string comes from the request content object, not directly from the servlet
		// request.
		String queryString = trans.data().httpRqContent().getQueryString();
		// For example, "/foo/bar" plus query "x=1" gives "/foo/bar?x=1". Without a query it gives
		// "/foo/bar".
		dto.setProp(HTTP_PATH_QUERY_KEY, urlExt + (queryString != null ? "?" + queryString : ""));
	}

	public String fqHandlerRegistryName()
	{
		// The registry name combines a fixed prefix with the handler key, for example "ProxySoap:"
		// followed by the key.
		return("ProxySoap:" + this.handler().getKey());
	}

	protected boolean isSuccess(SusiHttpTransactionInstance trans) throws SException
	{
		// Called only after isSuccessResponse() has confirmed that the response is not null.
		int statusCode = trans.data().httpRsp().getStatus();
		return(this.acceptedSuccessCodes.contains(statusCode));
	}

	private static String extractRelativeURL(HttpServletRequest request)
	{
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		String relativePath = requestURI.substring(contextPath.length());

		String queryString = request.getQueryString();
		if (queryString != null)
			relativePath += "?" + queryString;

		return(relativePath);
	}

}
