/*
 * Registers SOAP and HTTP classes in the shared COBClassModel instance, each under a short name
 * with a description. The names cover SOAP and HTTP services, transactions, request filters, value
 * resolvers and an endpoint check service. All registration happens in a static initializer, so it
 * runs once, when the class is first initialized. The empty init method only exists to cause that
 * initialization. The core class definitions are registered first through
 * COBClassModelSusi.init().
 */
package com.lanbelor.susi.soap.base;

import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.susi.core.COBClassModelSusi;
import com.lanbelor.susi.http.HttpHeaderValueResolver;
import com.lanbelor.susi.http.HttpsCertificateValueResolver;
import com.lanbelor.susi.http.JsonPathValueResolver;
import com.lanbelor.susi.http.SoapActionValueResolver;
import com.lanbelor.susi.http.SusiHttpService;
import com.lanbelor.susi.http.SusiHttpTransaction;
import com.lanbelor.susi.http.WSECheck;
import com.lanbelor.susi.http.filter.BasicHttpAuthFilter;
import com.lanbelor.susi.http.filter.HttpCertificateFilter;
import com.lanbelor.susi.http.filter.HttpRqContentInstanceFilter;
import com.lanbelor.susi.http.filter.HttpStatusCodeFilter;
import com.lanbelor.susi.http.filter.UriFilter;
import com.lanbelor.susi.http.filter.UrlParameterFilter;
import com.lanbelor.susi.soap.SusiSoapAction;
import com.lanbelor.susi.soap.SusiSoapService;
import com.lanbelor.susi.soap.SusiSoapServiceCfg;
import com.lanbelor.susi.soap.SusiSoapTransaction;
import com.lanbelor.susi.soap.callbacks.sync.SyncFileSoapTransaction;
import com.lanbelor.susi.soap.filter.AssertionSPathMatchingInstanceFilter;
import com.lanbelor.susi.soap.filter.AssertionSPathNotMatchingInstanceFilter;
import com.lanbelor.susi.soap.filter.HttpSoapAcceptHeaderContentFilter;
import com.lanbelor.susi.soap.filter.SPathMatchingInstanceFilter;
import com.lanbelor.susi.soap.filter.SPathNotMatchingInstanceFilter;
import com.lanbelor.susi.soap.filter.SimpleXmlContentInstanceFilter;
import com.lanbelor.susi.soap.filter.SoapActionContentInstanceFilter;
import com.lanbelor.susi.soap.filter.SoapToContentInstanceFilter;
import com.lanbelor.susi.soap.filter.WstRstFilter;
import com.lanbelor.susi.soap.resolver.XPathSoapFilter;
import com.lanbelor.susi.soap.resolver.XPathValueResolver;

public class COBClassModelSoap
{
	/**
	 * Java runs this block once per class loader, at first initialization. Repeated init() calls
	 * add nothing and register no name twice from here.
	 */
	static
	{
		// Runs the core registrations before the SOAP-specific names below are added.
		COBClassModelSusi.init();
		
		// callback services
		
		COBClassModel.instance().addClassDef("SyncFileSoapTransaction",
				SyncFileSoapTransaction.class,
				"SOAP based file and directory synchronization returning files as attachment of the SOAP ");
		
		// base classes
		COBClassModel.instance().addClassDef("SoapAction", SusiSoapAction.class, 
				"SOAP action configuration - provides configuration items for request to response action mapping"
				+ " and name spaces information for request and response");
		// The first argument is the name configuration refers to, the second the class registered
		// under it, the third a human-readable description.
		COBClassModel.instance().addClassDef("SoapService", SusiSoapService.class, 
				"Service implementation for a soap service providing service configuration like supported actions."
				+ " The service also handles exceptions and creates SoapFaults. SOAP 1.1 & 1.2");
		COBClassModel.instance().addClassDef("SoapServiceCfg", SusiSoapServiceCfg.class, 
				"configuration resource for the SoapService - SupportedActions, targetNS, wsdlPath, wsdlName");
		// The HTTP base service and transaction are registered here as well as their SOAP
		// subtypes, so one init call makes both levels available.
		COBClassModel.instance().addClassDef("HttpService", SusiHttpService.class,
				"http specific service");
		COBClassModel.instance().addClassDef("HttpTransaction", SusiHttpTransaction.class,
				"http based transaction");
		COBClassModel.instance().addClassDef("SoapTransaction", SusiSoapTransaction.class,
				"SOAP based transaction");
		// From here on, the filter classes are registered; each name maps to its own class.
		COBClassModel.instance().addClassDef("HttpRqFilter", HttpRqContentInstanceFilter.class,
				"A filter for the HttpServletRequest -  remoteHost, requestURI, httpMethod, "
				+ "protocol, queryString, targetExt");
		COBClassModel.instance().addClassDef("UriFilter", UriFilter.class,
				"filter for uri and url");
		COBClassModel.instance().addClassDef("UrlParameterFilter", UrlParameterFilter.class,
				"filter for url parameter");
		COBClassModel.instance().addClassDef("SoapActionFilter", SoapActionContentInstanceFilter.class,
				"filter for soap actions");
		COBClassModel.instance().addClassDef("SimpleXmlFilter", SimpleXmlContentInstanceFilter.class,
				"a simple xml based filter");
		COBClassModel.instance().addClassDef("WstRstFilter", WstRstFilter.class,
				"filter for WS Trust messages - tokenType and requestType");
		// Matching and non-matching variants are separate classes, so configuration picks
		// inversion by name rather than by a flag.
		COBClassModel.instance().addClassDef("SPathFilterMatch", SPathMatchingInstanceFilter.class,
				"filter based on the spirit sPath implementation");
		COBClassModel.instance().addClassDef("SPathFilterNoMatch", SPathNotMatchingInstanceFilter.class,
				"sPath based filter that returns true if NO match is found");
		
		
		// SAML forms of the same match and no-match pair, each registered under its own name.
		COBClassModel.instance().addClassDef("SPathFilterSAMLMatch", AssertionSPathMatchingInstanceFilter.class,
				"sPath configured for SAML usage");
		COBClassModel.instance().addClassDef("SPathFilterSAMLNoMatch", AssertionSPathNotMatchingInstanceFilter.class,
				"sPath based filter for SAML that returns true if NO match is found");
		
		// Value resolver registrations; the HTTPS certificate resolver and the certificate filter
		// below share the same description text.
		COBClassModel.instance().addClassDef("HttpHeaderValueResolver", HttpHeaderValueResolver.class,
				"values resolver for http header attributes");
		
		// Unlike the filters and resolvers, this entry registers a service that checks its child
		// endpoints.
		COBClassModel.instance().addClassDef("WSECheck", WSECheck.class,
				"service that performs alive checks for all child WSE");
		
		COBClassModel.instance().addClassDef("SoapActionValueResolver", SoapActionValueResolver.class,
				"soap action values resolver");
		
		COBClassModel.instance().addClassDef("HttpsCertificateValueResolver", HttpsCertificateValueResolver.class,
				"reads values from the certificate");
		
		COBClassModel.instance().addClassDef("HttpCertificateFilter", HttpCertificateFilter.class,
				"reads values from the certificate");
		
		COBClassModel.instance().addClassDef("SoapToFilter", SoapToContentInstanceFilter.class,
				"filter for soap To");
		COBClassModel.instance().addClassDef("HttpSoapAcceptHeaderFilter", HttpSoapAcceptHeaderContentFilter.class,
				"filter for the http Accept header of soap requests");
		
		COBClassModel.instance().addClassDef("XPathValueResolver", XPathValueResolver.class,
				"XPath value resolver");

		COBClassModel.instance().addClassDef("XPathSoapFilter", XPathSoapFilter.class,
				"XPath soap filter");
		
		COBClassModel.instance().addClassDef("JsonPathValueResolver", JsonPathValueResolver.class,
				"XPath soap filter");
		// HTTP-level header filters close the list, after the XML and JSON resolvers.
		COBClassModel.instance().addClassDef("BasicHttpAuthFilter", BasicHttpAuthFilter.class,
				"Http Basic Auth header filter");
		COBClassModel.instance().addClassDef("HttpStatusCodeFilter", HttpStatusCodeFilter.class,
				"Http Status header filter");
	}
	
	/**
	 * Any name registered above is only known to COBClassModel once this class has been
	 * initialized, so callers must invoke init before those names are looked up.
	 */
	public static void init()
	{
		// triggers static class to init
	}
}
