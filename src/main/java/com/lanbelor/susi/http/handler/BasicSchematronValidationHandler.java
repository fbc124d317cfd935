/*
 * Base for handlers that validate an XML message with a Schematron schema chosen by the message's
 * action. classLoaded reads the 'mapping' resource into variables that come either from the
 * transaction context or from fixed values. execute gathers these variables into one map and asks
 * the subclass for the action and node through getActionMessage. It then validates with the schema
 * for that action and hands the failed asserts to the subclass's process. Validators are built
 * once per action and cached in stylesheets, which all transactions on this handler instance
 * share.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.validation.schematron.SchematronValidator;
import com.lanbelor.xml.validation.schematron.svrl.FailedAssert;
import com.lanbelor.xml.validation.schematron.svrl.SchematronOutput;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class BasicSchematronValidationHandler<T extends SusiHttpTransactionInstance>
		extends SusiHandlerExecutionCallBack<T> {

	/**
	 * Maps each action name to its built validator; getStylesheet fills it lazily and classLoaded
	 * empties it.
	 */
	protected Hashtable<String, SchematronValidator> stylesheets;
	/**
	 * The first table maps a variable name to a fixed value, and the second maps a variable name
	 * to the transaction-context key whose cached value supplies it.
	 */
	protected Hashtable<String, String> varToValueMapping;
	protected Hashtable<String, String> varToTransContextMapping;

	public BasicSchematronValidationHandler() {
		stylesheets = new Hashtable<String, SchematronValidator>();
		varToValueMapping = new Hashtable<String, String>();
		varToTransContextMapping = new Hashtable<String, String>();
	}

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		// Clearing first means a reload drops entries that were removed from the configuration
		// instead of keeping them.
		stylesheets.clear();
		varToTransContextMapping.clear();
		varToValueMapping.clear();

		// lookup resource -> to potentially populate fixed values and transaction context values/keys

		SusiResource mappingResource = handler().filter().resource("mapping", false);

		if (mappingResource != null) {

			// read in fixed values and transaction context keys

			for (CodeObject obj : mappingResource.getChilds()) {

				// isContext defaults to true, so a mapping entry without that attribute is treated
				// as a context key rather than a fixed value.
				if (obj.getAttrValBool("isContext", true)) {

					// transactioncontext

					varToTransContextMapping.put(obj.getKey(), obj.getValue());
				} else {

					// fixed values

					varToValueMapping.put(obj.getKey(), obj.getValue());
				}
			}
		}
	}

	@Override
	public HandlerTerminationCondition execute(T trans) throws SException {

		try {

			// inject variable values from transaction context

			ConcurrentHashMap<String, String> variableKeyValue = null;

			if (varToTransContextMapping != null) {
				variableKeyValue = new ConcurrentHashMap<String, String>();

				trans.stl().info("Retrieving the Transaction Context Variables");

				for (String key : varToTransContextMapping.keySet()) {

					// The cast needs the cached object to be a String; any other type raises
					// ClassCastException, which the catch below turns into a validation
					// SException.
					String value = (String) trans.data().getCachedObject(varToTransContextMapping.get(key));

					// Skipping is required because ConcurrentHashMap rejects null values.
					if (value == null) {

						trans.stl().info("Value is null for key, " + key + ", do nothing");

						continue;
					}

					trans.stl().info("Setting variable :(" + key + ", " + value + ")");

					variableKeyValue.put(key, value);
				}
			}

			if (varToValueMapping != null) {

				if (variableKeyValue == null) {
					variableKeyValue = new ConcurrentHashMap<String, String>();
				}

				// Fixed values are added after the context values, so a fixed value wins when both
				// define the same variable name.
				variableKeyValue.putAll(varToValueMapping);
			}

			Pair<String, Node> actionMessage = getActionMessage(trans); // throws Exception
			SchematronValidator validator = getStylesheet(actionMessage.getKey()); // throws Exception

			// If there is no action, or no schema is configured for it, the message is not
			// validated and the handler continues.
			if (validator != null) {

				SchematronOutput output = validator.validate(actionMessage.getValue(), variableKeyValue);

				// The SVRL output mixes active patterns, fired rules and failed asserts; only the
				// failed asserts are kept, in output order.
				List<FailedAssert> result = output.getActivePatternAndFiredRuleAndFailedAssert() //
						.stream() //
						.filter(y -> {
							return y instanceof FailedAssert;
						}) //
						.map(y -> (FailedAssert) y) //
						.collect(Collectors.toList());

				return process(trans, result); // throws Exception
			}

		} catch (Exception e) {

			// SExceptions pass through unchanged so that subclass errors keep their info, and any
			// other exception is wrapped as a message validation failure.
			if (e instanceof SException sEx) {
				throw sEx;
			}

			throw new SException(SExceptionInfoHl7V3Server.MessageValidationFailed, e.getMessage(),
					handler().buildCfgHierarchyInfo(), e);
		}

		return HandlerTerminationCondition.CONTINUE;
	}

	protected abstract Pair<String, Node> getActionMessage(T trans) throws Exception;

	protected abstract HandlerTerminationCondition process(T trans, List<FailedAssert> result) throws Exception;

	/**
	 * Synchronized so that concurrent transactions do not build the same validator twice. The
	 * cache is keyed by the exact action string, while the configured child key is compared
	 * ignoring case. An action with no matching child is not cached, so it is looked up again on
	 * every call.
	 */
	private synchronized SchematronValidator getStylesheet(String action) throws Exception {

		SchematronValidator ret = null;

		if (action != null) {

			ret = stylesheets.get(action);

			if (ret == null) {

				CodeObject schematronPath = handler().getChildCOBs().stream() //
						.filter(x -> x instanceof CodeObject) //
						.filter(x -> {
							return (action.equalsIgnoreCase(x.getKey()));
						}) //
						.findAny().orElse(null);

				if (schematronPath != null) {

					Document template = new XmlReader().read(handler().dataFileCore(schematronPath.getValue()));

					ret = new SchematronValidator(template);
				}

				if (ret != null) {
					stylesheets.put(action, ret);
				}
			}
		}

		return ret;
	}
}
