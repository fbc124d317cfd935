/*
 * Runs an IHE PIXm cross-reference query against the FHIR server of a FhirClient and turns the
 * Parameters answer into a PIXQueryResponse. The source identifier becomes a token parameter and
 * each target system a uri parameter, and the call is sent as an HTTP GET. Each targetId reference
 * is reduced to its id part. A server error response is logged and returned as the only error of
 * the response instead of being thrown.
 */
package com.lanbelor.fhir.pix;

import ca.uhn.fhir.rest.gclient.IOperationUntypedWithInputAndPartialOutput;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.param.UriParam;
import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;

import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.translog.log.msg.STL;

import java.util.List;
import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Identifier;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;

/**
 * IHE PIXm consumer: GET [base]/Patient/$ihe-pix?sourceIdentifier=system|value[&amp;targetSystem=..].
 */
public class PIXFhirConsumer
{
  private final FhirClient fhirClient;

  public PIXFhirConsumer(FhirClient fhirClient)
  {
    this.fhirClient = fhirClient;
  }

  /**
   * @param targetSystems the domains to answer for, null for all
   * @return the ids (id part of each targetId reference) of the cross-referenced patients, or the error of the query
   */
  public PIXQueryResponse queryFoParameters(Identifier sourceIdentifier, List<String> targetSystems, STL log)
  {
    // Used only for the log text; for example, system "urn:oid:1.2" and value "42" give
    // "urn:oid:1.2|42".
    String source = sourceIdentifier.getSystem() + "|" + sourceIdentifier.getValue();
    try
    {
      IOperationUntypedWithInputAndPartialOutput<Parameters> op = this.fhirClient.client().operation()
          .onType(Patient.class).named("$ihe-pix")
          .withSearchParameter(Parameters.class, "sourceIdentifier", new TokenParam(sourceIdentifier.getSystem(), sourceIdentifier.getValue()));
      // With null, no targetSystem is sent, so the server answers for every domain it knows.
      if (targetSystems != null)
      {
        for (String targetSystem : targetSystems)
        {
          op = op.andSearchParameter("targetSystem", new UriParam(targetSystem));
        }
      }
      Parameters rsp = op.useHttpGet().execute();
      List<String> ids = rsp.getParameters("targetId").stream()
          .map(p -> ((Reference) p.getValue()).getReferenceElement().getIdPart())
          .collect(Collectors.toList());
      log.info("PIXm query for '" + source + "' returned target ids " + ids);
      return new PIXQueryResponse(ids, null);
    }
    catch (BaseServerResponseException e)
    {
      log.warn("PIXm query for '" + source + "' failed", e);
      return new PIXQueryResponse(null, List.of(e));
    }
  }
}
