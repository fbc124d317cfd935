/*
 * Checks how UserExtractor picks Patient identifiers by domain: a domain matches a system exactly
 * or with "urn:oid:" before it, a null domain set returns every identifier, an empty set returns
 * none.
 */
package com.lanbelor.fhir.extractor.r4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;
import org.junit.Test;

public class UserExtractorTest {

	@Test
	public void testIdentifierChoiceByDomain() {
		Patient patient = new Patient();
		patient.addIdentifier().setSystem("urn:oid:1.2.40.0.10.1.4.3.1").setValue("1234010180");
		patient.addIdentifier().setSystem("urn:oid:1.2.3.4").setValue("src-1");
		patient.addIdentifier().setSystem("https://example.org/patients").setValue("src-2");
		patient.addIdentifier().setValue("no-system");
		UserExtractor extractor = new UserExtractor(patient);

		// a domain matches its system as given or as OID with the urn:oid: prefix
		assertEquals(List.of("src-1", "src-2"), values(extractor.extractPatientIdentifiers(Set.of("1.2.3.4", "https://example.org/patients"))));
		assertEquals(List.of("src-1"), values(extractor.extractPatientIdentifiers(Set.of("urn:oid:1.2.3.4", "1.2.3"))));
		// The count of 4 includes the identifier without a system.
		assertEquals(4, extractor.extractPatientIdentifiers(null).size());
		assertEquals(0, extractor.extractPatientIdentifiers(Set.of()).size());

		assertEquals("1234010180", extractor.extractPatientIdentifier("1.2.40.0.10.1.4.3.1"));
		// The single lookup also needs a full match, so a shorter OID yields null.
		assertNull(extractor.extractPatientIdentifier("1.2.40.0.10.1.4.3"));
	}

	private static List<String> values(List<Identifier> identifiers) {
		return identifiers.stream().map(Identifier::getValue).collect(Collectors.toList());
	}
}
