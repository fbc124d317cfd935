package com.lanbelor.fhir.pdq;

import ca.uhn.fhir.rest.server.exceptions.ResourceGoneException;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import com.lanbelor.fhir.client.FhirClient;
import com.lanbelor.translog.log.msg.STL;

import org.hl7.fhir.r4.model.Patient;

/**
 * IHE PDQm consumer: reads patients from the configured FHIR server.
 */
public class PDQFhirConsumer
{
  private final FhirClient fhirClient;

  public PDQFhirConsumer(FhirClient fhirClient)
  {
    this.fhirClient = fhirClient;
  }

  /**
   * Reads Patient/{id}.
   *
   * @return the patient, null when the server does not know (or no longer has) it
   */
  public Patient retrievePatient(String id, STL log)
  {
    log.info("PDQm read Patient/" + id);
    try
    {
      return this.fhirClient.client().read().resource(Patient.class).withId(id).execute();
    }
    catch (ResourceNotFoundException | ResourceGoneException e)
    {
      log.info("PDQm Patient/" + id + " not found: " + e.getMessage());
      return null;
    }
  }
}
