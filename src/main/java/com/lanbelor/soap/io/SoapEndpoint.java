package com.lanbelor.soap.io;

/**
 * Destination of a SOAP message: the address (sent as wsa:To) and the SAAJ protocol name
 * ("SOAP 1.1 Protocol" or "SOAP 1.2 Protocol").
 */
public class SoapEndpoint
{
  private final String address;
  private final String protocol;

  public SoapEndpoint(String address, String protocol)
  {
    this.address = address;
    this.protocol = protocol;
  }

  public String address()
  {
    return address;
  }

  public String protocol()
  {
    return protocol;
  }
}
