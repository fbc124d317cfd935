/*
 * Checks request parameters against regular expressions configured as the attributes of the
 * 'parameters' code item. Each attribute name is a parameter name and its value is the pattern.
 * Attribute names that equal COBAttribute constant names are skipped, and so are empty patterns. A
 * parameter that is present must contain no line breaks and must fully match its pattern, while a
 * missing one fails only when allParametersRequired is set. Transaction data that is not HTTP is
 * rejected, and when no parameters are configured every request passes.
 */
package com.lanbelor.susi.http.filter;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.susi.core.SusiFilterObject;
import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.translog.log.msg.STL;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configurable filter that can check parameter values from the request with regular expressions that are needed by the
 * request to be successful.
 *
 */
public class UrlParameterFilter extends SusiBaseInstanceFilter {

	private static final long serialVersionUID = 1997873151910154369L;

	protected CodeItem parameters = null;
	protected boolean allParametersRequired = false;

	/**
	 * Holds the names of all COBAttribute constants, filled once by the static block below, so
	 * that these configuration attributes are not taken as parameter names.
	 */
	protected static final List<String> ATTRIBUTES_TO_IGNORE = new ArrayList<String>(0);

	static {
		for (COBAttribute currentCobAttribute : COBAttribute.values()) {
			ATTRIBUTES_TO_IGNORE.add(currentCobAttribute.name());
		}
	}

	/**
	 * Null and empty attribute names are ignored as well.
	 */
	protected boolean ignoreCodeItemAttribute(String attributeName) {
		boolean ignore = false;

		if (attributeName == null || attributeName.isEmpty()) {
			ignore = true;
		} else if (ATTRIBUTES_TO_IGNORE.contains(attributeName)) {
			ignore = true;
		}

		return ignore;
	}

	@Override
	public void afterInitCS() throws CodeSystemException {
		super.afterInitCS();

		this.parameters = this.getCI("parameters");

		// This defaults to false, so parameters may be absent unless the configuration requires
		// them.
		this.allParametersRequired = this.getAttrValBool("allParametersRequired", false);
	}

	public boolean filter(SusiTransactionData d, SusiFilterObject obj, STL l) throws CodeSystemException {

		if (!(d instanceof SusiHttpTransactionData data)) {

			l.warn("UrlParameterFilter - SusiTransactionData NOT instanceof SusiHttpTransactionData - unable to filter,"
					+ " return false");

			return false;
		}

		HttpServletRequest request = data.httpRq();

		if (this.parameters != null) {
			l.trace("There are parameters configured to validate");

			HashMap<String, String> parametersToValidate = this.parameters.getAttributes();
			if (parametersToValidate != null && !parametersToValidate.isEmpty()) {

				for (Map.Entry<String, String> currentParameterToValidate : parametersToValidate.entrySet()) {
					String parameterNameToValidate = currentParameterToValidate.getKey();

					if (ignoreCodeItemAttribute(parameterNameToValidate)) {
						l.trace("Ignore");

						continue;
					}

					l.trace("Configured parameter to validate name '" + parameterNameToValidate + "'");

					String parameterValueToValidate = currentParameterToValidate.getValue();
					l.trace("Configured parameter to validate value '" + parameterValueToValidate + "'");

					if (parameterValueToValidate == null || parameterValueToValidate.isEmpty()) {
						l.trace("Validation value is invalid -> ignoring it");

						continue;
					}

					// When a parameter is sent several times, getParameter returns only the first
					// value, so only that value is checked.
					String urlParameterValue = request.getParameter(parameterNameToValidate);
					l.trace("Found URL parameter value from request '" + urlParameterValue + "'");

					if (urlParameterValue != null) {

						// Line breaks are rejected before the pattern is applied, whatever the
						// pattern itself would allow.
						if (urlParameterValue.indexOf("\n") != -1) {
							l.error("\\n is not allowed in parameter value");

							return false;
						}
						else if (urlParameterValue.indexOf("\r") != -1) {
							l.error("\\r is not allowed in parameter value");

							return false;
						}

						l.trace("Configured validation value to match '" + parameterValueToValidate + "'");
						// The whole value must match: with the pattern '[0-9]+', the value '123'
						// passes, while '12a' fails the whole filter.
						if (!urlParameterValue.matches(parameterValueToValidate)) {
							l.error("URL parameter does not match");

							return false;
						} else {
							l.trace("URL parameter does match");
						}
					} else if (this.allParametersRequired) {
						return false;
					}
				}
			}
		} else {
			l.trace("There are no parameters configured to validate");
		}

		return true;
	}
}
