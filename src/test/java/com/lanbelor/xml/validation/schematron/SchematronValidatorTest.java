/*
 * Checks SchematronValidator against an inline schema for FHIR Patient elements. validate takes a
 * DOM node and an optional variable map, and failed keeps only the FailedAssert entries of the
 * result, in the order the result lists them. The schema combines a let variable, an assert with
 * role and flag, a report, two rules with the same context of which only the first applies, and a
 * second pattern.
 */
package com.lanbelor.xml.validation.schematron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.xml.validation.schematron.svrl.FailedAssert;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SchematronValidatorTest {

	/**
	 * The newline and spaces inside the first assert's text are collapsed to single spaces in the
	 * reported text, as the expected "Patient p2 needs a gender" shows.
	 */
	private static final String SCH = "<sch:schema xmlns:sch='http://purl.oclc.org/dsdl/schematron'>"
			+ "<sch:ns prefix='f' uri='http://hl7.org/fhir'/>"
			+ "<sch:let name='maxNames' value='1'/>"
			+ "<sch:pattern>"
			+ "<sch:rule context='f:Patient'>"
			+ "<sch:assert test='f:gender' role='warning' flag='GENDER'>Patient <sch:value-of select='f:id/@value'/>\n   needs a gender</sch:assert>"
			+ "<sch:assert test='count(f:name) le number($maxNames)'>at most <sch:value-of select='$maxNames'/> name</sch:assert>"
			+ "<sch:report test='f:active'>active is set</sch:report>"
			+ "</sch:rule>"
			+ "<sch:rule context='f:name'><sch:assert test='f:given'>name without given</sch:assert></sch:rule>"
			+ "<sch:rule context='f:name'><sch:assert test='false()'>never fires: the first matching rule wins</sch:assert></sch:rule>"
			+ "</sch:pattern>"
			+ "<sch:pattern><sch:rule context='f:family'><sch:assert test=\"string-length(@value) gt 1\">family too short</sch:assert></sch:rule></sch:pattern>"
			+ "</sch:schema>";

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static List<FailedAssert> failed(SchematronValidator v, Node doc, Map<String, String> vars) throws Exception {
		// The result list mixes active patterns, fired rules, failed asserts and successful
		// reports; only the failed asserts are kept.
		return v.validate(doc, vars).getActivePatternAndFiredRuleAndFailedAssert().stream()
				.filter(x -> x instanceof FailedAssert).map(x -> (FailedAssert) x).collect(Collectors.toList());
	}

	@Test
	public void testFailedAssertMapping() throws Exception {
		SchematronValidator v = new SchematronValidator(parse(SCH));

		// Valid: gender is present, there is one name with a given, and active is absent.
		Document valid = parse("<Patient xmlns='http://hl7.org/fhir'><id value='p1'/><gender value='male'/><name><given value='Al'/></name></Patient>");
		assertTrue(failed(v, valid, null).isEmpty());

		Document invalid = parse("<Patient xmlns='http://hl7.org/fhir'><id value='p2'/><active value='true'/>"
				+ "<name><family value='X'/></name><name/></Patient>");
		List<FailedAssert> result = failed(v, invalid, null);
		// The five failures are: no gender; 2 names against maxNames 1; the first name with no
		// given; the empty second name with no given; and family "X" of length 1, which is not gt
		// 1. The fired report on active is not counted.
		assertEquals(5, result.size());
		assertEquals("Patient p2 needs a gender", result.get(0).getText());
		assertEquals("warning", result.get(0).getRole());
		assertEquals("GENDER", result.get(0).getFlag());
		// Locations use the Q{namespace}local[index] form with 1-based positions.
		assertEquals("/Q{http://hl7.org/fhir}Patient[1]", result.get(0).getLocation());
		assertEquals("at most 1 name", result.get(1).getText());
		assertNull(result.get(1).getRole());
		assertNull(result.get(1).getFlag());
		assertEquals("name without given", result.get(2).getText());
		// Index 3 is the empty second name, hence name[2].
		assertEquals("/Q{http://hl7.org/fhir}Patient[1]/Q{http://hl7.org/fhir}name[2]", result.get(3).getLocation());
		assertEquals("family too short", result.get(4).getText());
		assertEquals("/Q{http://hl7.org/fhir}Patient[1]/Q{http://hl7.org/fhir}name[1]/Q{http://hl7.org/fhir}family[1]", result.get(4).getLocation());

		// injected variables override the schema's let
		assertEquals(4, failed(v, invalid, Map.of("maxNames", "2")).size());

		// an element is validated as a document of its own
		Document wrapped = parse("<x><Patient xmlns='http://hl7.org/fhir'><id value='p3'/></Patient></x>");
		// The Patient element is passed instead of the document; its location begins at Patient[1]
		// as if it were the root, and only the missing gender fails.
		result = failed(v, wrapped.getDocumentElement().getFirstChild(), null);
		assertEquals(1, result.size());
		assertEquals("/Q{http://hl7.org/fhir}Patient[1]", result.get(0).getLocation());
	}
}
