package com.lanbelor.fhir.extractor.r4;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.ContactPoint;
import org.hl7.fhir.r4.model.Extension;
import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;

/**
 * Reads the registration data of a user from an R4 Patient. Every value is null when absent.
 * <ul>
 * <li>An identifier belongs to a domain when its system is the domain or "urn:oid:" + the domain (OID domains).</li>
 * <li>Name, given names (joined with " ") and family come from the first name of the patient.</li>
 * <li>User data without a FHIR element comes from patient extensions, each found by the last segment of its url:
 * password, passwordRepeat, username, billingCompany, uidBilling, allowScience; the citizenship code from the
 * code of the HL7 extension patient-citizenship.</li>
 * </ul>
 */
public class UserExtractor
{
  private static final String OID_PREFIX = "urn:oid:";

  private final Patient patient;

  public UserExtractor(Patient patient)
  {
    this.patient = patient;
  }

  /**
   * @param sourceDomains the domains to keep, null for all identifiers
   */
  public List<Identifier> extractPatientIdentifiers(Set<String> sourceDomains)
  {
    return this.patient.getIdentifier().stream()
        .filter(i -> sourceDomains == null || sourceDomains.stream().anyMatch(d -> inDomain(i, d)))
        .collect(Collectors.toList());
  }

  /**
   * @return the value of the first identifier of the domain
   */
  public String extractPatientIdentifier(String domain)
  {
    return this.patient.getIdentifier().stream().filter(i -> inDomain(i, domain)).map(Identifier::getValue)
        .findFirst().orElse(null);
  }

  private static boolean inDomain(Identifier identifier, String domain)
  {
    String system = identifier.getSystem();
    return system != null && domain != null && (system.equals(domain) || system.equals(OID_PREFIX + domain));
  }

  public String extractPatientBirthDate()
  {
    return this.patient.hasBirthDate() ? this.patient.getBirthDateElement().getValueAsString() : null;
  }

  public String extractPatientEmail()
  {
    return telecom(ContactPoint.ContactPointSystem.EMAIL);
  }

  public String extractPatientPhone()
  {
    return telecom(ContactPoint.ContactPointSystem.PHONE);
  }

  private String telecom(ContactPoint.ContactPointSystem system)
  {
    return this.patient.getTelecom().stream().filter(t -> t.getSystem() == system).map(ContactPoint::getValue)
        .findFirst().orElse(null);
  }

  public String extractPatientFamilyName()
  {
    HumanName name = name();
    return name == null ? null : name.getFamily();
  }

  public String extractPatientGivenName()
  {
    HumanName name = name();
    return name == null || !name.hasGiven() ? null : name.getGivenAsSingleString();
  }

  private HumanName name()
  {
    return this.patient.hasName() ? this.patient.getName().get(0) : null;
  }

  public String extractPatientGender()
  {
    return this.patient.hasGender() ? this.patient.getGender().toCode() : null;
  }

  /**
   * @return the first address with that use
   */
  public Address extractPatientAddress(Address.AddressUse use)
  {
    return this.patient.getAddress().stream().filter(a -> a.getUse() == use).findFirst().orElse(null);
  }

  public String extractPatientCitizenshipCode()
  {
    Extension citizenship = extension(this.patient.getExtension(), "patient-citizenship");
    Extension code = citizenship == null ? null : extension(citizenship.getExtension(), "code");
    return code == null || !code.hasValue() ? null : code.getValue().castToCodeableConcept(code.getValue()).getCodingFirstRep().getCode();
  }

  public String extractUserPassword()
  {
    return extensionValue("password");
  }

  public String extractUserPasswordRepeat()
  {
    return extensionValue("passwordRepeat");
  }

  public String extractUsername()
  {
    return extensionValue("username");
  }

  public String extractBillingCompany()
  {
    return extensionValue("billingCompany");
  }

  public String extractUserVatIdBilling()
  {
    return extensionValue("uidBilling");
  }

  public Boolean extractAllowScience()
  {
    String value = extensionValue("allowScience");
    return value == null ? null : Boolean.valueOf(value);
  }

  private String extensionValue(String name)
  {
    Extension e = extension(this.patient.getExtension(), name);
    return e == null || !e.hasValue() ? null : e.getValue().primitiveValue();
  }

  private static Extension extension(List<Extension> extensions, String name)
  {
    return extensions.stream().filter(e -> e.getUrl() != null && (e.getUrl().equals(name) || e.getUrl().endsWith("/" + name)))
        .findFirst().orElse(null);
  }
}
