/*
 * Resolves which patients a FHIR query is about, then forwards the query with those patients as
 * "patient" ids. The "patient" or "patient.identifier" query parameters are turned into patient
 * ids, either by a PDQ retrieve or by a PIX query through the configured FHIR client. The request
 * is rewritten so "patient" holds the resolved ids and "patient.identifier" is gone, forwarded
 * through the parent handler's execute, and then restored to its original parameters. When nothing
 * resolves, the handler either fails or answers with an empty Bundle itself. classLoaded must run
 * before execute, because it sets the client and both flags.
 */
package com.lanbelor.susi.http.handler;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.server.exceptions.InvalidRequestException;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.fhir.creator.r4.datatype.IdentifierCreator;
import com.lanbelor.fhir.pdq.PDQFhirConsumer;
import com.lanbelor.fhir.pix.PIXFhirConsumer;
import com.lanbelor.fhir.pix.PIXQueryResponse;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.susi.http.callbacks.HttpForwardCallBackHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;

public class FhirQueryIdentifierSetter extends HttpForwardCallBackHandler{

    private static final String PATIENT_REF_PARAM = "patient";
    private static final String PATIENT_ID_PARAM = "patient.identifier";

    /**
     * Shared by the PDQ and PIX consumers, which are created fresh on each execute.
     */
    private FhirClient fhirClient;
    private boolean checkPatientRef = false;
    private boolean errorIfNoPatientFound = false;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.fhirClient = (FhirClient) this.handler().filter().resource("fhirClient");
        // The flags come from handler attributes and default to false when the attribute is not
        // set.
        this.checkPatientRef = this.handler().getAttrValBool("checkPatientRef", false);
        this.errorIfNoPatientFound = this.handler().getAttrValBool("errorIfNoPatientFound", false);
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        try {
            // Grab the Query Params
            Map<String, String[]> queryParameters = trans.data().httpRq().getParameterMap();
            // getParameterMap holds every value of a repeated parameter in one array, and an
            // absent parameter gives null.
            String[] patientRefParam = queryParameters.get(PATIENT_REF_PARAM);
            String[] patientIdParam = queryParameters.get(PATIENT_ID_PARAM);

            // Check if the params are set
            if((patientRefParam == null || patientRefParam.length == 0) && (patientIdParam == null || patientIdParam.length == 0)){
                // Like every exception raised in this try block, this one is caught below and
                // rethrown as an SException with UnexpectedError.
                throw new InvalidRequestException("Cannot get Resources, required parameters Patient/Id are empty!");
            }

            // Get the Affected Patient Identifiers
            List<String> targetIds = new ArrayList<>();
            // "patient" takes precedence, so "patient.identifier" is ignored whenever "patient" is
            // present. If checkPatientRef is false, the given references are forwarded unchecked.
            if(patientRefParam != null){
                // Only the id part of each reference is looked up, so "Patient/123" is retrieved
                // as "123", and references whose patient is not found are dropped without an
                // error.
                if(this.checkPatientRef){
                    PDQFhirConsumer pdqConsumer = new PDQFhirConsumer(this.fhirClient);
                    for(String patientRef : patientRefParam){
                        Reference reference = new Reference(patientRef);
                        Patient patient = pdqConsumer.retrievePatient(reference.getReferenceElement().getIdPart(), trans.stl());
                        if(patient != null){
                            targetIds.add(patient.getIdElement().getIdPart());
                        }
                    }
                }else{
                    // In this branch the raw strings go in as given, such as "Patient/123",
                    // whereas the checked branch adds only the id part.
                    targetIds.addAll(Arrays.asList(patientRefParam));
                }
            }else if(patientIdParam != null){
                PIXFhirConsumer pixConsumer = new PIXFhirConsumer(this.fhirClient);
                for(String id : patientIdParam){
                    // Identifier is given as system|value
                    String[] tokens = id.split("\\|");
                    // Only the first two pieces are used, so "sys|val" gives system "sys" and
                    // value "val", while a bare "val" gives a null value and ends up in the
                    // exception below.
                    String system = tokens[0];
                    String value = tokens.length > 1 ? tokens[1] : null;
                    if(value != null && system != null){
                        PIXQueryResponse fhirResponse = pixConsumer.queryFoParameters(IdentifierCreator.createIdentifier(system, value), null, trans.stl());
                        if(fhirResponse != null){
                            if(fhirResponse.getErrors() != null){
                                // Any error aborts the whole request, even when earlier
                                // identifiers have already resolved, and the first error becomes
                                // the cause.
                                throw new InvalidRequestException("Cannot get Resources, Patient can not be found!", fhirResponse.getErrors().get(0));
                            }
                            if(fhirResponse.getTargetIds() != null){
                                targetIds.addAll(fhirResponse.getTargetIds());
                            }
                        }
                    }else{
                        throw new InvalidRequestException("Cannot get Resources, required parameters System/Value are empty!");
                    }
                }
            }

            // Check If Patient(s) have been found!
            if(targetIds == null || targetIds.size() == 0){
                if(errorIfNoPatientFound){
                    throw new InvalidRequestException("Cannot get Resources, Patient can not be found!");
                }else{
                    // Write back an empty response
                    EncodingEnum encoding = guessFhirEncoding(trans.data().httpRq());
                    trans.data().httpRsp().getOutputStream().write(createEmptyResponse(encoding).getBytes());
                    trans.data().httpRsp().setContentType(encoding.getResourceContentType());
                    trans.data().httpRsp().setStatus(HttpServletResponse.SC_OK);
                    // The request is not forwarded here, because this handler has already written
                    // the response.
                    return HandlerTerminationCondition.CONTINUE;
                }
            }

            // Forward the request with the resolved patient ids
            Map<String, String[]> newQueryParameters = new HashMap<>(queryParameters);
            newQueryParameters.remove(PATIENT_ID_PARAM);
            // The resolved ids replace any "patient" values the client sent.
            newQueryParameters.put(PATIENT_REF_PARAM, targetIds.toArray(new String[0]));
            trans.data().httpRq(new CustomHttpServletRequestWrapper(trans.data().httpRq() , newQueryParameters));

            // Execute the Forward Special HTTP Request
            super.execute(trans);

            // Restore the original parameters
            trans.data().httpRq(new CustomHttpServletRequestWrapper(trans.data().httpRq() , queryParameters));

        } catch (Exception e) {
            throw new SException(SExceptionInfoXDS.UnexpectedError , this.handler().buildCfgHierarchyInfo() , e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * JSON gets a JSON parser, and every other encoding is written as R4 XML; the Bundle has no
     * fields set.
     */
    private static String createEmptyResponse(EncodingEnum encoding) {
        Bundle bundle = new Bundle();
        IParser parser = null;
        if (encoding == EncodingEnum.JSON) {
            parser = FhirContext.forR4().newJsonParser();
        } else {
            parser = FhirContext.forR4().newXmlParser();
        }
        return parser.encodeResourceToString(bundle);
    }

    private static EncodingEnum guessFhirEncoding(HttpServletRequest request) {
        // The request's Content-Type is used, not its Accept header, and a missing or unrecognised
        // type falls back to XML, while "application/fhir+json", for example, maps to JSON.
        String contentType = request.getContentType();
        EncodingEnum encoding = null;
        if (contentType != null) {
            encoding = EncodingEnum.forContentType(contentType);
        }
        if (encoding == null) {
            encoding = EncodingEnum.XML;
        }
        return encoding;
    }
}
