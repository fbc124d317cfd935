package com.lanbelor.fhir.client;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.susi.core.resource.SusiResourceImpl;

/**
 * A configured FHIR R4 server: the resource's mandatory attribute 'url' is the base URL of the server. The HAPI
 * generic client created from it is shared by all consumers; it does not fetch the server's capability statement.
 */
public class FhirClient extends SusiResourceImpl
{
  private static final long serialVersionUID = 1L;

  private static final FhirContext R4 = FhirContext.forR4();

  static
  {
    R4.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
  }

  private transient IGenericClient client;

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    this.client = R4.newRestfulGenericClient(getAttrValNotNull("url"));
  }

  public IGenericClient client()
  {
    return this.client;
  }
}
