/*
 * Evaluates a compiled JSONPath against a JSON document and returns the matches as strings. The
 * path comes from the constructor or from afterInitCS, which also maps configured option names
 * onto the library's Option values. readJsonPath picks the document: instanceMap given as a String
 * or JSONObject, otherwise the body of the HTTP request. resolveValueList enforces the mandatory
 * rule on an empty result, and resolveValue narrows that list to its first element.
 */
package com.lanbelor.susi.http;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class JsonPathValueResolver extends ValueResolverBase<Object>
{
	private static final long serialVersionUID = 1L;

	private JsonPath jsonPath = null; 
	/**
	 * Replaced in afterInitCS only when at least one option name is recognised.
	 */
	private Configuration configuration = Configuration.defaultConfiguration();
	
	public JsonPathValueResolver(String jsonPath)
	{
	    this.jsonPath = JsonPath.compile(jsonPath);
	}

	/**
	 * Leaves jsonPath null, so afterInitCS must run before any value is resolved.
	 */
	public JsonPathValueResolver()
	{}

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		jsonPath = JsonPath.compile(getAttrValNotNull("jsonPath"));
		String[] optionsVal = getAttrValStrgA("options");
		Option[] options = null;
		

		if (optionsVal != null && optionsVal.length > 0)
		{
		    // Names match Option constants ignoring case, and unknown names become null and are
		    // dropped, e.g. {"always_return_list", "bogus"} gives just ALWAYS_RETURN_LIST.
		    options = Stream.of(optionsVal).map(x -> Stream.of(Option.values()).filter(option -> option.name().equalsIgnoreCase(x)).findAny()
		            .orElse(null)).filter(Objects::nonNull).toArray(Option[]::new);
		}

		if (options != null && options.length > 0)
		{
			configuration = configuration.setOptions(options);
		}
	}
	
	@Override
	public String resolveValue(SusiTransactionData transactionData, Object instanceMap, STL stl) throws SException
	{
		List<String> values = resolveValueList(transactionData, instanceMap, stl);
		String value = null;
		// No match leaves value null; with three matches the first is taken and a warning is
		// logged.
		if (values.size() == 1)
		{
			value = values.get(0);
		}
		else if (values.size() > 1)
		{
			stl.warn("read single value (first) from JSON array of size '" + values.size() + "' - use JSONList");
			value = values.get(0);
		}
		checkMandatory(value);
		return value;
	}
	
	public List<String> resolveValueList(SusiTransactionData transactionData, Object instanceMap, STL stl) throws SException
	{
		List<String> values = this.readJsonPath(this.jsonPath, transactionData, instanceMap, stl);
		// A mandatory resolver fails on zero matches, before resolveValue looks at the list.
		if (this.isMandatory() && values.size() == 0)
		{
			throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, this.buildCfgHierarchyInfo() + " is NULL - " + getAttributes(), this.buildCfgHierarchyInfo());
		}
		return values;
	}
	
	private List<String> readJsonPath(JsonPath jsonPath, SusiTransactionData transactionData, Object instanceMap, STL stl) throws SException
	{
		String json = null;
		// An instanceMap of any other type leaves json null, giving an empty list without reading
		// the request body.
		if (instanceMap != null)
		{
			if (instanceMap instanceof String)
			{
				json = (String)instanceMap;				
			}
			else if (instanceMap instanceof JSONObject)
			{
				json = ((JSONObject)instanceMap).toString();				
			}
		}
		else if (transactionData instanceof SusiHttpTransactionData)
		{
			try
			{
				// The request bytes are decoded with the platform default charset.
				json = new String(((SusiHttpTransactionData)transactionData).inputData().data());				
			}
			catch (IOException e)
			{
				throw new SException(SExceptionInfo.GenericProcessingException, "Unable to read incoming HTTP Request data", this.buildCfgHierarchyInfo(), e);
			}
		}
		
		List<String> ret = new ArrayList<String>();
		if (json != null)
		{
			Object value = null;
			try
			{
				value = jsonPath.read(json, configuration);
			}
			catch (PathNotFoundException e)
			{
				// A definite path missing from the document gives no value, as an indefinite one does.
			}
			if (value != null)
			{
				// A list result adds one string per element (null for a JSON null). A scalar result adds a single string.
				if (value instanceof List)
				{
					for (Object val : (List)value)
					{
						ret.add(val != null ? val.toString() : null);						
					}
				} 
				else
				{
					ret.add(value.toString());
				}
			}
		}
		
		
		return ret;
	}
	
	public SusiValuesResolver.ValuesResolverType type()
	{
		return SusiValuesResolver.ValuesResolverType.JSON;
	}

}
