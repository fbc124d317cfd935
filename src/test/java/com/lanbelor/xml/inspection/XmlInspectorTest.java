/*
 * Tests the path matcher XmlInspector.compareNodes against one SOAP 1.2 header that holds a SAML
 * assertion and a second Security element in another namespace. select parses the envelope, takes
 * the Header as context, compiles the path into a CNode via CExpression, and lists each match as a
 * local name, or as name=value for an attribute node. Prefixes are bound in a predicate with
 * @xmlns:prefix='uri', several bindings are joined with /and/, and malformed paths must fail
 * already when the CNode is built.
 */
package com.lanbelor.xml.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;
import com.lanbelor.xml.reader.XmlReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlInspectorTest {

	/**
	 * The trailing "/" lets tests append a further step, or a bare predicate that tests the
	 * Assertion itself.
	 */
	private static final String SAML_PREFIX = "env:Header"
			+ "[@xmlns:env='http://www.w3.org/2003/05/soap-envelope'"
			+ " /and/ @xmlns:sec='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'"
			+ " /and/ @xmlns:saml2='urn:oasis:names:tc:SAML:2.0:assertion'"
			+ "]/sec:Security/saml2:Assertion/";

	// the Assertion uses another prefix than the path: names match by namespace URI
	private static final String ENVELOPE = "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Header>"
			+ "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"
			+ "<saml2assert:Assertion xmlns:saml2assert='urn:oasis:names:tc:SAML:2.0:assertion' Version='2.0' IssueInstant='2024-01-01T00:00:00Z'>"
			+ "<saml2assert:Issuer>idp</saml2assert:Issuer><saml2assert:Subject><saml2assert:NameID>joe</saml2assert:NameID></saml2assert:Subject>"
			+ "</saml2assert:Assertion></wsse:Security><other:Security xmlns:other='urn:other'><other:Assertion/></other:Security>"
			+ "</env:Header></env:Envelope>";

	private List<String> select(String sPath) throws Exception {
		// getFirstChild is the Header element because ENVELOPE has no whitespace text between its
		// tags.
		Element header = (Element) new XmlReader().read(ENVELOPE.getBytes()).getDocumentElement().getFirstChild();
		List<String> found = new ArrayList<String>();
		for (Node n : XmlInspector.compareNodes(header, new CNode(new CExpression(sPath)))) {
			// Attribute matches carry their value, for example "IssueInstant=" followed by the
			// attribute's value.
			found.add(n.getLocalName() + (n.getNodeType() == Node.ATTRIBUTE_NODE ? "=" + n.getNodeValue() : ""));
		}
		return found;
	}

	@Test
	public void samlPathsMatchOrNot() throws Exception {
		// empty step with a predicate tests the Assertion itself, then selects its attribute
		assertEquals(List.of("IssueInstant=2024-01-01T00:00:00Z"), select(SAML_PREFIX + "[@Version]/@IssueInstant"));
		assertEquals(List.of("Assertion"), select(SAML_PREFIX));
		assertEquals(List.of("Issuer"), select(SAML_PREFIX + "Issuer"));
		// The Assertion's Version is 2.0, so the predicate rejects it and nothing is selected.
		assertEquals(List.of(), select(SAML_PREFIX + "[@Version='1.1']"));
		assertEquals(List.of(), select(SAML_PREFIX + "[@Missing]/@IssueInstant"));
		assertEquals(List.of(), select(SAML_PREFIX + "Conditions"));
	}

	@Test
	public void firstStepNamesTheContextAndDescendantSearch() throws Exception {
		// The first step must name the context element itself; the context is Header, so a path
		// starting with Body finds nothing.
		assertEquals(List.of(), select("Body[@xmlns:env='http://www.w3.org/2003/05/soap-envelope']"));
		assertEquals(List.of("Header"), select("Header"));
		// unprefixed names match in any namespace; only the SAML Assertion has a Version
		assertEquals(List.of("Assertion", "Assertion"), select("//Assertion"));
		assertEquals(List.of("Assertion"), select("//Assertion[exists(@Version)]"));
		// * matches any child element; Subject's only child is NameID.
		assertEquals(List.of("NameID"), select("Header//Subject/*"));
		// a bound prefix restricts to its namespace
		assertEquals(List.of("Assertion"), select("Header[@xmlns:o='urn:other']/o:Security/o:*"));
	}

	@Test
	public void malformedPathsFail() {
		// Each path must throw in the constructor: an unclosed predicate, a step after an
		// attribute, a predicate without @, an unbound prefix, or an attribute without a name.
		for (String bad : new String[] { "Header[@Version", "Header/@Version/Foo", "Header[Version]", "Header/x:Security", "Header/@" }) {
			try {
				new CNode(new CExpression(bad));
				fail("accepted '" + bad + "'");
			} catch (Exception e) {
				// expected
			}
		}
	}
}
