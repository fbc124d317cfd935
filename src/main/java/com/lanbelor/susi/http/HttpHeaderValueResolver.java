/*
 * Reads one configured HTTP header, taking it from the SusiHttpTransactionData request when
 * transaction data is given, and otherwise from a header map stored under "HttpInputHeader" in the
 * log's properties. The mandatory flag decides whether a missing or empty value throws or passes
 * through. Settings are read in afterInitCS, which must run before any value is resolved.
 */
package com.lanbelor.susi.http;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Resolves a value from an HTTP request header, configured by the attribute
 * "attribute" (header name) and the optional attribute "mandatory" (default true).
 */
public class HttpHeaderValueResolver extends ValueResolverBase<Object>
{
	private static final long serialVersionUID = 1L;

	private boolean mandatory = true;
	private String attribute = null;

	/**
	 * Base initialization runs before the attributes are read.
	 */
	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		
		this.mandatory = getAttrValBool("mandatory",true);
		this.attribute = getAttrValNotNull("attribute");
	}
	
	@SuppressWarnings("unchecked")
	public String resolveValue(SusiTransactionData data, Object instanceMap, STL stl) throws SException
	{
		Map<String,String> headers = (Map<String, String>) stl.getProp("HttpInputHeader");
		
		// With neither source available, a non-mandatory header resolves to null instead of
		// throwing.
		if (data == null && headers == null)
		{
			if (this.mandatory)
			{
				throw new SException(SExceptionInfoSoap.UnableToResolveValue,
						"TransactionData is null for HttpHeaderValueResolver/" + this.attribute, buildCfgHierarchyInfo());
			}
			else
			{
				return null;
			}
		}
		
		// Transaction data takes precedence over the header map when both are present.
		if (data != null)
		{
			SusiHttpTransactionData d;
			
			try
			{
				// For any other data type the cast fails, and the catch turns that failure into an
				// SException naming the expected and received classes.
				d = (SusiHttpTransactionData) data;
			}
			catch (Throwable t)
			{
				throw new SException(SExceptionInfo.WrongTransactionDataClassInstance,
						"expected '" + SusiHttpTransactionData.class.getName() + "' received '" + data.getClass().getName()
								+ "'",
						buildCfgHierarchyInfo(), t);
			}
			
			// A missing request throws even when the header is not mandatory.
			if (d.httpRq() == null)
			{
				throw new SException(SExceptionInfoSoap.UnableToResolveValue,
						"TransactionData/httpRequest is null for HttpHeaderValueResolver/" + this.attribute, buildCfgHierarchyInfo());
			}
			
			String value = d.httpRq().getHeader(this.attribute);
			
			// An empty string counts as missing when the header is mandatory; a non-mandatory
			// header returns null or an empty string exactly as found.
			if (this.mandatory && (value == null || value.length() == 0))
			{
				throw new SException(SExceptionInfoSoap.MandatoryHttpHeaderAttrIsNull,this.attribute, buildCfgHierarchyInfo());
			}
			
			return value;
		}
		else
		{
			// Plain map lookup, using the configured name as the key.
			String value = headers.get(this.attribute);

			if (this.mandatory && (value == null || value.length() == 0))
			{
				throw new SException(SExceptionInfoSoap.MandatoryHttpHeaderAttrIsNull, this.attribute,
						buildCfgHierarchyInfo());
			}
			
			return value;
		}
	}
	
	/**
	 * Wraps the single resolved value; a null value yields an empty list, and exceptions from
	 * resolveValue pass through unchanged.
	 */
	public List<String> resolveValueList(SusiTransactionData data, Object instanceMap, STL stl) throws SException
	{
		List<String> list = new ArrayList<String>(1);
		
		String value = this.resolveValue(data, instanceMap, stl);
		
		if (value != null)
		{
			list.add(value);
		}
		
		return list;
	}
	
	public SusiValuesResolver.ValuesResolverType type()
	{
		return SusiValuesResolver.ValuesResolverType.HTTP_HEADER;
	}
}
