/*
 * Base for handlers that rewrite a SOAP message with XSLT. classLoaded picks the transformer
 * factory and splits the optional 'mapping' resource into variables read from the transaction
 * cache and variables computed by value resolvers. The public execute resolves both sets into one
 * name-to-value map and passes it to the subclass's execute(trans, variables). Subclasses call
 * applyStylesheet, which compiles and caches the stylesheet for an action on first use and applies
 * it with the map as XSLT parameters. Any exception there becomes an SException for a failed XSLT
 * transformation.
 */
package com.lanbelor.susi.soap.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlDocContent;
import com.lanbelor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * base class for XSLT transformation. The given XSLT is used for transformation of the current message. The optional
 * 'mapping' resource in this request handler can specify additional variables for XSLT (1) access to values within the
 * transaction context (cache) and (2) access by ValueResolver CO. The attribute 'requestPhase' (default true) tells
 * whether the XSLT transformation is done in the request phase or in the response phase.
 */
public abstract class XMLXSLTTransaformationHandlerBase extends SusiHandlerExecutionCallBack<SusiSoapTransactionInstance> {

	/**
	 * This field is set in classLoaded and read by getStylesheet, so stylesheets can only be
	 * compiled after class load.
	 */
	protected TransformerFactory                  transformerFactory  = null;
	/**
	 * Holds compiled stylesheets keyed by action; each transform creates its own Transformer from
	 * the shared Templates.
	 */
	protected Hashtable<String, Templates>        stylesheets         = new Hashtable<String, Templates>();
	/**
	 * Maps an XSLT parameter name to the cache key whose value becomes that parameter.
	 */
	protected Hashtable<String, String>           xsltVarToTransContext   = new Hashtable<String, String>();
	/**
	 * Maps an XSLT parameter name to the resolver that computes its value for each transaction.
	 */
	protected Hashtable<String, ValueResolverBase<?>>xsltVarToValueResolver = new Hashtable<String, ValueResolverBase<?>>();
	protected boolean requestPhase = true;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		// Clearing first drops entries and compiled stylesheets from an earlier load, so a reload
		// recompiles each stylesheet from the current configuration.
		this.stylesheets.clear();
		this.xsltVarToTransContext.clear();
		this.xsltVarToValueResolver.clear();
		this.requestPhase = this.handler().getAttrValBool("requestPhase", true);
		boolean saxon = this.handler().getAttrValBool("useSaxon", true);
		if (saxon) {
			// By default Saxon's factory is loaded by class name through this class's loader;
			// useSaxon=false uses the platform default lookup instead.
			this.transformerFactory = TransformerFactory.newInstance(TransformerFactoryImpl.class.getName(), this.getClass().getClassLoader());
		} else {
			this.transformerFactory = TransformerFactory.newInstance();
		}
		SusiResource mappingResource = this.handler().filter().resource("mapping",false);
		if (mappingResource != null) {
			for (CodeObject obj : mappingResource.getChilds()) {
				// A child that is a value resolver yields a resolved variable; any other child
				// maps its key to its value, which is used as a cache key.
				if (obj instanceof ValueResolverBase<?>) {
					this.xsltVarToValueResolver.put(obj.getKey(), (ValueResolverBase<?>)obj);
				} else {
					this.xsltVarToTransContext.put(obj.getKey(), obj.getValue());
				}
			}
		}
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {
		try {
			// ConcurrentHashMap rejects null values, which is why null results below are skipped
			// rather than stored.
			Map<String, String> variableKeyValue = new ConcurrentHashMap<String, String>();
			// get variables from cache
			if (this.xsltVarToTransContext != null) {
				trans.stl().info("Retrieving the Transaction Context Variables");
				String value = null;
				for (String key : this.xsltVarToTransContext.keySet()) {
					// The cast expects cached values to be Strings; any other type throws a
					// ClassCastException, which the catch below turns into an SException.
					value = (String)trans.data().getCachedObject(this.xsltVarToTransContext.get(key));
					if (value == null) {
						trans.stl().info("Value is null for key, " + key + ", do nothing");
						continue;
					}
					trans.stl().info("Setting variable :(" + key + ", " + value + ")");
					variableKeyValue.put(key, value);
				}
			}
			// get variable values by value resolvers
			if (this.xsltVarToValueResolver != null) {
				trans.stl().info("Resolving the Transaction Context Variables");
				String value = null;
				// This pass runs after the cache pass, so a resolver with the same variable name
				// overwrites the cached value.
				for (String key : this.xsltVarToValueResolver.keySet()) {
					value = this.xsltVarToValueResolver.get(key).resolveValue(trans.data(), null, trans.stl());
					if (value == null) {
						trans.stl().info("Resolved Value is null for key, " + key + ", do nothing");
						continue;
					}
					trans.stl().info("Setting resolved variable :(" + key + ", " + value + ")");
					variableKeyValue.put(key, value);
				}
			}
			return this.execute(trans, variableKeyValue);
		} catch (Exception e) {
			throw new SException(SExceptionInfoSoap.SoapXSLTTransformationFailed, e.getMessage(), this.handler().buildCfgHierarchyInfo(), e);
		}
	}

	/**
	 * execute the transaction with given variables (key=>value)
	 */
	protected abstract HandlerTerminationCondition execute(SusiSoapTransactionInstance trans, Map<String, String> variables) throws Exception;
	
	/**
	* convenience method.
	*/
	protected Document applyStylesheet(String action, Node element, Map<String, String> variableKeyValue, STL stl) throws Exception {
		Document ret = null;
		// A null action or element, or a missing stylesheet, yields null rather than an exception,
		// so callers must check the result.
		if (action != null && element != null) {
			Templates stylesheet = this.getStylesheet(action);
			if (stylesheet != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XMLUtils.outputDOM(element, baos, true);
				stl.addContent(STLLevel.DEBUG, new STLContentByteArray(baos.toByteArray(), "Before Transformation"));
				ret = XMLXSLTTransaformationHandlerBase.applyStylesheet(element, stylesheet, variableKeyValue);
				stl.addContent(STLLevel.DEBUG, new STLXmlDocContent(ret, "After Transformation"));
			} else {
				stl.info("No StyleSheet found for the action:" + action);
			}
		}
		return ret;
	}
	
	/**
	* convenience method.
	*/
	private synchronized Templates getStylesheet(String action) throws Exception {
		Templates ret = null;
		if (action != null) {
			// Because the method is synchronized, two threads asking for the same uncached action
			// compile it only once.
			ret = this.stylesheets.get(action);
			if (ret == null) {
				Object xsltPath = null;
				if (this.handler().getChildCOBs() != null) {
					// A child code object whose key equals the action, ignoring case, names a data
					// file; otherwise the handler-wide 'xsltPath' file serves every action.
					xsltPath = this.handler().getChildCOBs().stream().filter( x -> (x instanceof CodeObject)&& action.equalsIgnoreCase(x.getKey())).findAny().orElse(null);
				}
				if (xsltPath != null)
					ret = transformerFactory.newTemplates(new DOMSource(new XmlReader().read(this.handler().dataFileCore(((CodeObject)xsltPath).getValue()))));
				else if (this.handler().getAttrVal("xsltPath") != null)
					ret = transformerFactory.newTemplates(new DOMSource(new XmlReader().read(new File(this.handler().getAttrValNotNull("xsltPath")))));
				// Only successful compilations are cached, so an action without a stylesheet is
				// looked up again on each call.
				if (ret != null)
					this.stylesheets.put(action, ret);
			}
		}
		return ret;
	}
	
	/**
	* convenience method.
	*/
	private static Document applyStylesheet(Node document, Templates stylesheet, Map<String, String> variableKeyValue) throws Exception {
		Document ret = null;
		if (document != null && stylesheet != null) {
			Transformer transformer = stylesheet.newTransformer();
			if (variableKeyValue != null) {
				for (String key : variableKeyValue.keySet()) {
					transformer.setParameter(key, variableKeyValue.get(key));
				}
			}
			DOMResult result = new DOMResult();
			transformer.transform(new DOMSource(document), result);
			// If the result node is not a Document, it is copied into a new namespace-aware
			// Document, so callers always receive a Document.
			Node node = result.getNode();
			if (node instanceof Document) {
				ret = (Document)node;
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				ret = builder.newDocument();
				Node importedNode = ret.importNode(node, true);
				ret.appendChild(importedNode);
			}
		}
		return ret;
	}
	
	/**
	* convenience method.
	*/
	private static String serialize(Node smc) throws Exception {
		String ret = null;
		if (smc != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DOMImplementationRegistry reg = DOMImplementationRegistry.newInstance();
			DOMImplementationLS impl = (DOMImplementationLS)reg.getDOMImplementation("LS");
			LSSerializer lsSerializer = impl.createLSSerializer();
			LSOutput output = impl.createLSOutput();
			output.setByteStream(baos);
			output.setEncoding("UTF-8");
			lsSerializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
			lsSerializer.write(smc, output);
			// The text is written pretty-printed as UTF-8 bytes, then turned into a String using
			// the platform default charset.
			ret = new String(baos.toByteArray());
		}
		return ret;
	}

	/**
	 * A consumer whose accept method may throw checked exceptions.
	 */
	@FunctionalInterface
	public static interface CheckedConsumer<T> {
		public void accept(T value) throws Exception;
	}

}
