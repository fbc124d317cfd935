/*
 * Checks XPathResolver on a SOAP envelope that holds two HL7 v3 id elements. It runs once with the
 * default JDK evaluation and once with Saxon, covering node lists, single values, missing matches,
 * wildcard namespaces, typed results and variables.
 */
package com.lanbelor.xml.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import com.lanbelor.xml.reader.XmlReader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.w3c.dom.Element;

public class XPathResolverTest {

	/**
	 * The id values are A and B, with root attributes 1.2 and 3.4; the prefix h differs from the x
	 * registered below, so matching goes by namespace URI.
	 */
	private static final String XML = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
			+ "<h:Rq xmlns:h='urn:hl7-org:v3'><h:id root='1.2'>A</h:id><h:id root='3.4'>B</h:id></h:Rq></env:Body></env:Envelope>";

	private Element root() throws Exception {
		return new XmlReader().read(XML.getBytes()).getDocumentElement();
	}

	@Test
	public void jdkXPathWithNamespaces() throws Exception {
		XMLNamespaceResolver ns = new XMLNamespaceResolver();
		XPathResolver r = new XPathResolver(ns);
		// prefixes added after construction take effect
		ns.put("env", "http://www.w3.org/2003/05/soap-envelope");
		ns.put("x", "urn:hl7-org:v3");
		assertEquals(List.of("A", "B"), r.resolveValues(root(), "/env:Envelope/env:Body/x:Rq/x:id"));
		assertEquals("3.4", r.resolveSingleValue(root(), "//x:id[.='B']/@root"));
		// A non-node result comes back as text: count gives the number 2 as "2".
		assertEquals("2", r.resolveSingleValue(root(), "count(//x:id)"));
		assertNull(r.resolveSingleValue(root(), "//x:none"));
		// unprefixed names are in no namespace
		assertNull(r.resolveSingleValue(root(), "//id"));
	}

	@Test
	public void saxonXPathWithWildcardsAndVariables() throws Exception {
		XMLNamespaceResolver ns = new XMLNamespaceResolver();
		ns.put("x", "urn:hl7-org:v3");
		XPathResolver r = new XPathResolver(ns);
		r.setUseSaxon(true);
		r.setVariables(null);
		assertEquals(List.of("A", "B"), r.resolveValues(root(), "//*:Rq/*:id"));
		assertEquals("A", r.resolveSingleValue(root(), "string(//x:id[1])"));
		// With string(), no match yields an empty string instead of the null a bare path gives.
		assertEquals("", r.resolveSingleValue(root(), "string(//x:none)"));
		assertFalse(r.resolveSingleValue(root(), "exists(//x:none)", Boolean.class));
		ConcurrentHashMap<String, String> vars = new ConcurrentHashMap<String, String>();
		vars.put("root", "3.4");
		r.setVariables(vars);
		// $root is bound to 3.4, so only the second id, B, matches.
		assertEquals("B", r.resolveSingleValue(root(), "//x:id[@root = $root]"));
	}
}
