/*
 * Sets the forward destination of a SOAP transaction and can rewrite attributes on the request
 * body before forwarding. classLoaded reads the configuration once: the endpoint, forward action,
 * soap type, revertChanges flag and a bodyAttributes item. execute registers the destination
 * through setForwardTo. Then, for each bodyAttributes rule, it sets an attribute on the body root
 * or on a named element below it, recording the value that was there before. When revertChanges is
 * true, an additional callback tied to the current handler step is added that writes those
 * recorded values back, or removes attributes that had none.
 */
package com.lanbelor.susi.soap.callbacks;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.ManualHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionData;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.soap.STLSoapUtil;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public class WSESetupHandler extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {
	private WSE wseCfg = null;
	private String forwardAction = null;
	/**
	 * Each attribute other than key and elemName is a rule whose value reads
	 * newValue[,element[,namespace]]. The attribute name is the attribute to set.
	 */
	private CodeItem bodyAttributes = null;
	/**
	 * Defaults to true when the revertChanges attribute is not configured.
	 */
	private boolean revertChanges = true;
	private SusiHttpTransactionData.SusiSoapType type = null;
	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		if (wseCfg == null) {
			// The search runs only when no endpoint was supplied through wseCfg(WSE) before
			// loading.
			wseCfg = (WSE)handler().filter().findObject(new COBIteratorFilterClass(WSE.class),true,true);
		}
		forwardAction = handler().getAttrVal("forwardAction",null);
		bodyAttributes = handler().getCI("bodyAttributes");
		revertChanges = handler().getAttrValBool("revertChanges",true);
		String soapType = handler().getAttrVal("soapType",null);
		if (soapType != null) {
			// A soapType name that is not a constant of SusiSoapType makes valueOf throw, which
			// fails loading.
			type = SusiHttpTransactionData.SusiSoapType.valueOf(soapType);
		}
	}
	
	/**
	 * Lets code supply the endpoint before classLoaded runs, which then skips the filter search.
	 */
	protected void wseCfg(WSE wseCfg) {
		this.wseCfg = wseCfg;
	}
	
	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		trans.stl().info("set forward destination to " + wseCfg.toString() + ", using fowardAction :" + forwardAction + ", revertChanges :" + revertChanges + ", bodyAttributes :" + (bodyAttributes != null ? bodyAttributes.getAttributes() : "[]")  );
		trans.setForwardTo(wseCfg,forwardAction,null,type);
		if (bodyAttributes != null) {
			CI oldBodyRootAttributes = new CI();
			Element bodyRootElem = trans.data().soapRqBodyRootElem();
			Iterator<Map.Entry<String,String>> entries = bodyAttributes.getAttributes().entrySet().iterator();
			boolean debug = trans.stl().shouldLog().debug();  
			while (entries.hasNext()) {
				Map.Entry<String,String> entry = entries.next();
				// Entries named key or elemName are skipped and never treated as rules.
				if (entry.getKey().equals("key") || entry.getKey().equals("elemName")) continue;
				// Example: the value X,order,urn:a sets the attribute to X on the single order
				// element in namespace urn:a found from the body root, while the plain value X
				// sets it on the root itself.
				String[] values = entry.getValue().split(",");
				Element usedElem = getElement(bodyRootElem,values);
				String oldValue = usedElem.getAttribute(entry.getKey());
				// DOM returns an empty string for a missing attribute, so an empty value is
				// treated as absent.
				if (oldValue != null && oldValue.length() == 0) oldValue = null;
				if (debug) trans.stl().debug("setBodyRootElement attribute :" + entry.getKey() + ", to :" + values[0] + ", oldValue was :" + oldValue);
				if (oldValue != null) {
					// The old value keeps the same element and namespace suffix so the revert
					// finds the same element. For example, an old value Y under rule X,order,urn:a
					// is recorded as Y,order,urn:a.
					oldValue = oldValue + (values.length > 1 ? "," + values[1] : "");
					oldValue = oldValue + (values.length > 2 ? "," + values[2] : "");
					oldBodyRootAttributes.setAttribute(entry.getKey(),oldValue != null && oldValue.length() == 0 ? null : oldValue);
				} else { // not there before: recorded empty, so the revert removes the attribute
					// Example: the rule X,order is recorded as ,order, whose empty first part
					// tells the revert to remove the attribute.
					oldBodyRootAttributes.setAttribute(entry.getKey(),(values.length > 1 ? "," + values[1] : "") + (values.length > 2 ? "," + values[2] : ""));
				}
				usedElem.setAttribute(entry.getKey(),values[0]);
			}
			if (revertChanges) {
				// oldBodyRootAttributes is a new CI for each execute and is captured by this
				// callback, so each transaction reverts only its own changes.
				trans.addAdditionalCallBack(new ManualHandlerExecutionCallBack<SusiSoapTransactionInstance>() {

					@Override
					public HandlerTerminationCondition execute(
							SusiSoapTransactionInstance trans)
									throws SException {
								Element bodyRootElem = trans.data().soapRqBodyRootElem();
								Iterator<Map.Entry<String,String>> oldEntries = oldBodyRootAttributes.getAttributes().entrySet().iterator();
								boolean debug = trans.stl().shouldLog().debug();  
								while (oldEntries.hasNext()) {
									Map.Entry<String,String> entry = oldEntries.next();
									// split keeps a leading empty part, so ,order gives an empty
									// values[0] with order still at index one, and an empty
									// recorded value gives a single empty part.
									String[] values = entry.getValue().split(",");
									Element usedElem = WSESetupHandler.this.getElement(bodyRootElem,values);
									String oldValue = usedElem.getAttribute(entry.getKey());
									if (debug) trans.stl().debug("revertBodyRootElement attribute :" + entry.getKey() + ", to :" + values[0] + ", oldValue was :" + oldValue);
									if (values[0].length() == 0) usedElem.removeAttribute(entry.getKey());
									else usedElem.setAttribute(entry.getKey(),values[0]);
								}
	
								return HandlerTerminationCondition.CONTINUE;
							}
				},trans.actHandlerStep());
			}
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * With one part, the body root itself is used. Otherwise part two is the element name and part
	 * three, if present, its namespace.
	 */
	private Element getElement(Element bodyRootElem, String[] keys) throws SException {
		if (keys.length == 1) return bodyRootElem;
		String element = keys[1];
		String elementNS = keys.length > 2 ? keys[2] : null;
		if (element == null) throw new SException(SExceptionInfo.UnableToAccessConfigEntry,"elementNS not null but element null",handler().buildCfgHierarchyInfo());
		try {
			return STLSoapUtil.getSingleElem(elementNS,element,bodyRootElem,false,true);
		} catch (Exception e) {
			// Any lookup failure becomes ElementIsNull with the handler's configuration hierarchy
			// and the original exception as cause.
			throw new SException(SExceptionInfoSoap.ElementIsNull,e.getMessage(),handler().buildCfgHierarchyInfo(),e);
		}
	}
}
