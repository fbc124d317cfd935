package com.lanbelor.fhir.extractor.r4.datatype;

import java.util.stream.Collectors;

import org.hl7.fhir.r4.model.Address;
import org.hl7.fhir.r4.model.StringType;

/**
 * Reads the parts of an R4 address; every part is null when the address (or the part) is absent.
 */
public class AddressExtractor
{
  private final Address address;

  public AddressExtractor(Address address)
  {
    this.address = address;
  }

  public String extractCountry()
  {
    return this.address == null ? null : this.address.getCountry();
  }

  public String extractCity()
  {
    return this.address == null ? null : this.address.getCity();
  }

  /**
   * @return the address lines joined with ", "
   */
  public String extractStreetAddressLine()
  {
    return this.address == null || !this.address.hasLine() ? null
        : this.address.getLine().stream().map(StringType::getValue).collect(Collectors.joining(", "));
  }

  public String extractPostalCode()
  {
    return this.address == null ? null : this.address.getPostalCode();
  }
}
