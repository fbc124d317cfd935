package com.lanbelor.fhir.pix;

import java.util.List;

/**
 * Result of a PIXm query: the ids of the target patients, or the errors that made the query fail (null if none).
 */
public class PIXQueryResponse
{
  private final List<String> targetIds;
  private final List<Throwable> errors;

  public PIXQueryResponse(List<String> targetIds, List<Throwable> errors)
  {
    this.targetIds = targetIds;
    this.errors = errors;
  }

  public List<String> getTargetIds()
  {
    return this.targetIds;
  }

  public List<Throwable> getErrors()
  {
    return this.errors;
  }
}
