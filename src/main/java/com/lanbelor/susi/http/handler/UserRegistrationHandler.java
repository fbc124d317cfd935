/*
 * Accepts a POST whose body is a FHIR R4 Patient in JSON or XML, parses it, and collects its
 * registration data into one map. This covers the single source identifier, the svnr identifier,
 * demographics, credentials, the home address (HOME) and the billing address (WORK). The map is
 * logged with both password entries removed. classLoaded must run before execute, because execute
 * reads the svnr domain and the source domain set that classLoaded takes from the handler's filter
 * resources. Every exception that is not already an SException is wrapped in one. A request that
 * succeeds ends with CONTINUE.
 */
package com.lanbelor.susi.http.handler;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.api.EncodingEnum;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.domain.Domain;
import com.lanbelor.config.interfaces.domain.Domains;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.fhir.extractor.r4.UserExtractor;
import com.lanbelor.fhir.extractor.r4.datatype.AddressExtractor;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Patient;

public class UserRegistrationHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    /**
     * Set once in classLoaded from the "svnrDomain" filter resource. Its domain() string selects
     * which Patient identifier becomes "svnr".
     */
    private Domain svnrDomain = null;

    /**
     * Domain strings that a Patient identifier must belong to in order to count as the source
     * identifier. This stays null when no "sourceDomains" resource is configured.
     */
    private Set<String> sourceDomains = null;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.svnrDomain = (Domain) handler().filter().resource("svnrDomain");
        Domains domains = (Domains) handler().filter().resource("sourceDomains");
        if (domains != null) {
            try {
                // Collecting into a set means a domain listed twice counts once. Any exception
                // thrown while listing or mapping is rethrown as a CodeSystemException with its
                // cause.
                sourceDomains = domains.list().stream().map(Domain::domain).collect(Collectors.toSet());
            } catch (Exception e) {
                throw new CodeSystemException("Can not convert Domaisn to List", e);
            }
        }
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        try {
            // Any other method is rejected here. The catch block below rewraps the rejection as a
            // generic SException.
            if (!"POST".equals(trans.data().httpRq().getMethod())) {
                throw new IllegalArgumentException("Only Post Method is processed by the Handler!");
            }

            trans.stl().info("Parsing the FHIR Patient");
            FhirContext context = FhirContext.forR4();
            IParser parser = null;
            EncodingEnum encoding = determineRequestEncoding(trans.data().httpRq());
            // Only a Content-Type that resolves to JSON selects the JSON parser. A missing header,
            // a blank header or any other encoding falls through to the XML parser.
            if (EncodingEnum.JSON.equals(encoding)) {
                parser = context.newJsonParser();
            } else {
                parser = context.newXmlParser();
            }
            // A body holding a different resource type makes this cast throw. That exception is
            // caught below and wrapped.
            Patient patient = (Patient) parser.parseResource(trans.data().httpRq().getInputStream());
            trans.stl().info("The FHIR Patient Successfully Parsed");
            UserExtractor extractor = new UserExtractor(patient);

            HashMap<String, Object> values = new HashMap<>();
            List<Identifier> sourceIdentifiers = extractor.extractPatientIdentifiers(sourceDomains);
            // Exactly one identifier from the source domains is required. Zero, or a null list,
            // fails here, and two or more fail on the next check.
            if (sourceIdentifiers == null || sourceIdentifiers.size() == 0) {
                throw new IllegalArgumentException("No Patient Source Identifier provided!");
            }
            if (sourceIdentifiers.size() > 1) {
                throw new IllegalArgumentException("More Than ONE Patient Source Identifier provided!");
            }
            String sourceIdentifier = sourceIdentifiers.get(0).getValue();
            String sourceDomain = sourceIdentifiers.get(0).getSystem();
            String svnr = extractor.extractPatientIdentifier(svnrDomain.domain());
            values.put("svnr", svnr);

            // Each extracted value goes under a fixed key. A missing field may be stored as a null
            // value, since HashMap allows nulls.
            String birthTime = extractor.extractPatientBirthDate();
            values.put("birthTime", birthTime);
            String email = extractor.extractPatientEmail();
            values.put("email", email);
            String familyName = extractor.extractPatientFamilyName();
            values.put("familyName", familyName);
            String givenName = extractor.extractPatientGivenName();
            values.put("givenName", givenName);
            String gender = extractor.extractPatientGender();
            values.put("gender", gender);
            String phone = extractor.extractPatientPhone();
            values.put("phone", phone);
            String password = extractor.extractUserPassword();
            values.put("password", password);
            String passwordRepeat = extractor.extractUserPasswordRepeat();
            values.put("passwordRepeat", passwordRepeat);
            String username = extractor.extractUsername();
            values.put("username", username);
            String citizenship = extractor.extractPatientCitizenshipCode();
            values.put("citizenship", citizenship);
            // Home address fields fill the plain keys "country", "city", "street" and
            // "postalCode".
            AddressExtractor homeAddressExtractor = new AddressExtractor(extractor.extractPatientAddress(Address.AddressUse.HOME));
            String country = homeAddressExtractor.extractCountry();
            values.put("country", country);
            String city = homeAddressExtractor.extractCity();
            values.put("city", city);
            String street = homeAddressExtractor.extractStreetAddressLine();
            values.put("street", street);
            String postalCode = homeAddressExtractor.extractPostalCode();
            values.put("postalCode", postalCode);
            // The WORK address is treated as the billing address. The same locals are reused, so
            // after this point they hold billing values.
            AddressExtractor billingAddressExtractor = new AddressExtractor(extractor.extractPatientAddress(Address.AddressUse.WORK));
            country = billingAddressExtractor.extractCountry();
            values.put("billingCountry", country);
            city = billingAddressExtractor.extractCity();
            values.put("billingCity", city);
            street = billingAddressExtractor.extractStreetAddressLine();
            values.put("billingStreet", street);
            postalCode = billingAddressExtractor.extractPostalCode();
            values.put("billingPostalCode", postalCode);
            String billingCompany = extractor.extractBillingCompany();
            values.put("billingCompany", billingCompany);
            String uidBilling = extractor.extractUserVatIdBilling();
            values.put("uidBilling", uidBilling);
            Boolean allowScience = extractor.extractAllowScience();
            values.put("allowScience", allowScience);

            // passwords are kept out of the log
            HashMap<String, Object> loggedValues = new HashMap<>(values);
            // Removing the entries from a copy keeps both passwords in values itself.
            loggedValues.remove("password");
            loggedValues.remove("passwordRepeat");
            trans.stl().info("Values: " + loggedValues);
            trans.stl().info("A Patient was received: " + givenName + " " + familyName + " with email: " + email);

        } catch (Exception e) {
            // An SException is rethrown unchanged so its own info survives. Anything else becomes
            // a GenericProcessingException carrying the handler's configuration hierarchy.
            if (e instanceof SException) {
                throw (SException)e;
            } else {
                throw new SException(SExceptionInfo.GenericProcessingException,
                        "An error occured when registering the Patient", handler().buildCfgHierarchyInfo(), e);
            }

        }

        // This line is reached only when parsing and extraction finished without throwing.
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Derives the body encoding from the Content-Type headers. Each value is split on commas, and
     * any parameters after ';' are cut off. For example, "application/fhir+json; charset=UTF-8"
     * becomes "application/fhir+json", which is resolved through EncodingEnum.forContentType. The
     * method returns null when nothing resolves.
     */
    private static EncodingEnum determineRequestEncoding(HttpServletRequest theReq) {
        EncodingEnum retVal = null;

        Enumeration<String> headers = theReq.getHeaders("Content-Type");
        if (headers != null) {
            // Headers are examined only until one of them has produced a non-null encoding.
            while (headers.hasMoreElements() && retVal == null) {
                String nextContentTypeHeaderValue = headers.nextElement();
                if (nextContentTypeHeaderValue == null || StringUtils.isBlank(nextContentTypeHeaderValue)) {
                    continue;
                }
                // Every comma-separated part of one header is resolved. A later part's result
                // replaces an earlier one, even when that later result is null.
                for (String nextPart : nextContentTypeHeaderValue.split(",")) {
                    int scIdx = nextPart.indexOf(';');
                    // A part that begins with ';' has no media type, so it is skipped.
                    if (scIdx == 0) {
                        continue;
                    }
                    if (scIdx != -1) {
                        nextPart = nextPart.substring(0, scIdx);
                    }
                    nextPart = nextPart.trim();
                    retVal = EncodingEnum.forContentType(nextPart);

                }
            }
        }
        return retVal;
    }

    /**
     * Applies the function to the patient. Any exception it throws is rethrown as an
     * IllegalArgumentException with that exception as the cause.
     */
    private static <T> T getValue(Function<Patient, T> supplier, Patient patient) {
        T ret = null;
        try {
            ret = supplier.apply(patient);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to extract Patient Attribute", e);
        }
        return ret;
    }

}
