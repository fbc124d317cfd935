/*
 * Decides whether an HTTP transaction passes an instance filter by testing request properties
 * against regular-expression attributes read once in afterInitCS. filter checks, in this order,
 * the target extension, remote host, request URI, content type, scheme, method, protocol and query
 * string. It returns false at the first mismatch and true only when every configured check passes.
 * Unset attributes skip their check, and the list forms targetExts and requestURIs, when
 * non-empty, replace the single-value forms and pass if any entry matches. Transaction data that
 * is not HTTP is rejected with a warning.
 */
package com.lanbelor.susi.http.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.contents.STLHttpRqContent;

public class HttpRqContentInstanceFilter
  extends SusiBaseInstanceFilter
{
  private static final long serialVersionUID = 1L;
  /**
   * Patterns from the configuration; a null value means that property is not checked. All matching
   * uses String.matches, so each pattern must match the whole value.
   */
  String remoteHost;
  String requestURI;
  String httpMethod;
  String protocol;
  String queryString;
  String targetExt;
  String scheme;
  String contentType;
  /**
   * List forms read with getAttrValStrgA; a non-empty array takes precedence over the
   * corresponding single pattern.
   */
  String[] targetExts;
  String[] requestURIs;
  
  @Override
  public void afterInitCS()
    throws CodeSystemException
  {
    super.afterInitCS();
    remoteHost = getAttrVal("remoteHost");
    requestURI = getAttrVal("requestURI");
    targetExt = getAttrVal("targetExt");
    httpMethod = getAttrVal("httpMethod");
    protocol = getAttrVal("protocol");
    queryString = getAttrVal("queryString");
    scheme = getAttrVal("scheme");
    targetExts = getAttrValStrgA("targetExts");  
    requestURIs = getAttrValStrgA("requestURIs");  
    contentType = getAttrVal("contentType");  
  }

  public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l)
    throws CodeSystemException
  {
    if(!(d instanceof SusiHttpTransactionData))
    {
      l.warn("HttpRqContentInstanceFilter - SusiTransactionData NOT instanceof SusiHttpTransactionData - unable to filter, return false");
      return false;
    }
    // The trace level is read once, so trace messages are only built when tracing is on.
    boolean isTrace = l.shouldLog().trace();
    SusiHttpTransactionData data = (SusiHttpTransactionData) d;
    STLHttpRqContent rq = data.httpRqContent();
    if(targetExts != null && targetExts.length > 0)
    {
      if (!handleTargetExts(targetExts, data, obj, isTrace, l)) return false;
    }
    else
    {
      if(targetExt != null)
      {
        if (!handleTargetExt(targetExt, data, obj, isTrace, l)) return false;
      }
    }
    if(remoteHost != null)
    {
      if(!rq.getRemoteHost().matches(remoteHost))
      {
        if(isTrace) l.trace("HttpRqContentInstanceFilter - httpRemoteHost :" + rq.getRemoteHost() + " does NOT match :" + remoteHost);
        return false;
      }
    }
    if(isTrace)  l.trace("HttpRqContentInstanceFilter - httpRemoteHost :" +rq.getRemoteHost()  + " does match :" + remoteHost);
    if(requestURIs != null && requestURIs.length > 0)
    {
      if (!handleRequestUris(requestURIs, rq.getRequestURI(), data, obj, isTrace, l)) return false;
    }
    else
    {
      if(requestURI != null)
      {
        if (!handleRequestUri(requestURI, rq.getRequestURI(), data, obj, isTrace, l)) return false;
      }
    }
    if(contentType != null)
    {
      // When a content type pattern is set, a request without a content type fails.
      if (rq.getContentType() == null || (rq.getContentType() != null && !rq.getContentType().matches(contentType)))
      {
        if (isTrace) l.trace("HttpRqContentInstanceFilter - httpContentType :" + rq.getContentType() + " does NOT match :" + contentType);
        return false;
      }
    }
    if (isTrace) l.trace("HttpRqContentInstanceFilter - httpContentType :" +rq.getContentType() + " does match :" + contentType);
    if(scheme != null)
    {
      if (!data.httpRq().getScheme().matches(scheme))
      {
        if (isTrace) l.trace("HttpRqContentInstanceFilter - httpScheme :" + data.httpRq().getScheme() + " does NOT match :" + scheme);
        return false;
      }
    }
    if (isTrace) 
      l.trace("HttpRqContentInstanceFilter - httpScheme :" +data.httpRq().getScheme()  + " does match :" + scheme);
    if(httpMethod != null)
    {
      if(!rq.getHttpMethod().matches(httpMethod))
      {
        if(isTrace) l.trace("HttpRqContentInstanceFilter - httpMethod :" + rq.getHttpMethod() + " does NOT match :" + httpMethod);
        return false;
      }
    }
    if(isTrace) l.trace("HttpRqContentInstanceFilter - httpMethod :" +rq.getHttpMethod()  + " does match :" + httpMethod);
    if(protocol != null)
    {
      if(!rq.getProtocol().matches(protocol))
      {
        if(isTrace) l.trace("HttpRqContentInstanceFilter - httpProtocol :" + rq.getProtocol() + " does NOT match :" + protocol);
        return false;
      }
    }
    if(isTrace) l.trace("HttpRqContentInstanceFilter - httpProtocol :" +rq.getProtocol()  + " does match :" + protocol);
    if(queryString!= null)
    {
      // Concatenating with an empty string turns a missing query string into the text "null", so a
      // pattern must allow that for requests without a query string to pass.
      if(!("" + rq.getQueryString()).matches(queryString))
      {
        if(isTrace) l.trace("HttpRqContentInstanceFilter - httpQueryString :" + rq.getQueryString() + " does NOT match :" + queryString);
        return false;
      }
    }
    if(isTrace) l.trace("HttpRqContentInstanceFilter - httpQueryString :" +rq.getQueryString()  + " does match :" + queryString);
    return true;
  }
  
  /**
   * Returns true at the first entry that matches, and false when none does or the array is empty.
   * Each entry goes through handleTargetExt, so the placeholder is resolved per entry.
   */
  protected boolean handleTargetExts(String[]targetExts, SusiHttpTransactionData data, SusiFilterObject obj, boolean isTrace, STL l)
  {
    boolean match = false;
    if(targetExts != null && targetExts.length > 0)
    {
      l.trace("checking '" + targetExts.length + "' targetExt(s)");
      for(String targetExt : targetExts)
      {
        match = handleTargetExt(targetExt, data, obj, isTrace, l);
        if(match) return match;
      }
      return match;
    }
    else
    {
      return match;
    }
  }
  
  protected boolean handleTargetExt(String targetExt, SusiHttpTransactionData data, SusiFilterObject obj, boolean isTrace, STL l)
  {
    boolean match = false;
    String usedTargetExt = targetExt;
    if(usedTargetExt != null)
    {
      // replace the {SERVICE_CONTEXT} placeholder with the context path of the service
      int i = targetExt.indexOf("{SERVICE_CONTEXT}");
      if(i != -1)
      {
        // The service context comes from the transaction's cached "SusiService" object, then from
        // obj if it is an HTTP service, and otherwise is the empty string. Only the first
        // placeholder is replaced: with context api, {SERVICE_CONTEXT}/status becomes api/status,
        // and with no context it becomes just /status.
        SusiHttpService service = (SusiHttpService) data.getCachedObject("SusiService");
        String contextExt = (service != null ? service.contextPath() : null);
        if(contextExt == null && obj instanceof SusiHttpService)
        {
          contextExt = ((SusiHttpService) obj).contextPath();
        }
        if(contextExt == null)
        {
          contextExt = "";
        }
        usedTargetExt = "";
        if(i > 0)
        { 
          usedTargetExt = targetExt.substring(0,i);
        }
        usedTargetExt += contextExt;
        if(targetExt.length() > (i + "{SERVICE_CONTEXT}".length()))
        { 
          usedTargetExt += targetExt.substring(i + "{SERVICE_CONTEXT}".length(),targetExt.length());
        }
        l.trace("configuredTargetExt :" + targetExt + ", contextExtService '" + contextExt + "', usedTargetExt :" + usedTargetExt);
      }
    }
    // A null pattern counts as a match; otherwise the request's context extension must fully match
    // the resolved pattern.
    if(usedTargetExt != null && !(data.contextExt().matches(usedTargetExt)))
    {
      if(isTrace) l.trace("HttpRqContentInstanceFilter - targetExt :" + data.contextExt() + " does NOT match :" + usedTargetExt);
      match = false;
    }
    else
    {
      if(isTrace) l.trace("HttpRqContentInstanceFilter - targetExt :" +data.contextExt()  + " does match :" + usedTargetExt);
      match = true;
    }
    return match;
  }
  
  protected boolean handleRequestUri(String uri,  String requestUri, SusiHttpTransactionData data, SusiFilterObject obj, boolean isTrace, STL l)
  {
    boolean match = false;
    // A null pattern counts as a match, so only a configured uri can reject the request.
    if(uri != null && !(requestUri.matches(uri)))
    {
      if(isTrace) l.trace("HttpRqContentInstanceFilter - URI :" + requestUri + " does NOT match :" + uri);
      match = false;
    }
    else
    {
      if(isTrace) l.trace("HttpRqContentInstanceFilter - URI :" +requestUri  + " does match :" + uri);
      match = true;
    }
    return match;
  }
  
  /**
   * Applies the same any-match rule as handleTargetExts, this time to the request URI.
   */
  protected boolean handleRequestUris(String[]uris,  String requestUri, SusiHttpTransactionData data, SusiFilterObject obj, boolean isTrace, STL l)
  {
    boolean match = false;
    if(uris != null && uris.length > 0)
    {
      l.trace("checking '" + uris.length + "' uri(s)");
      for(String currentUri : uris)
      {
        match = handleRequestUri(currentUri, requestUri, data, obj, isTrace, l);
        if(match) return match;
      }
      return match;
    }
    else
    {
      return match;
    }
  }
}
