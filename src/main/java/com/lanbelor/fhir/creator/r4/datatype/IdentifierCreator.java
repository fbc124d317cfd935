/*
 * Builds an R4 Identifier from a system and a value through the model's chained setters.
 */
package com.lanbelor.fhir.creator.r4.datatype;

import org.hl7.fhir.r4.model.Identifier;

/**
 * Creates R4 identifiers.
 */
public class IdentifierCreator
{
  public static Identifier createIdentifier(String system, String value)
  {
    return new Identifier().setSystem(system).setValue(value);
  }
}
