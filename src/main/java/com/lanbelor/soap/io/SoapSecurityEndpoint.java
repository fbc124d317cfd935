package com.lanbelor.soap.io;

import org.w3c.dom.Element;

/**
 * An endpoint whose messages carry WS-Security tokens (e.g. SAML assertions) in a wsse:Security header.
 */
public class SoapSecurityEndpoint extends SoapEndpoint
{
  private final Element[] tokens;

  public SoapSecurityEndpoint(String address, String protocol, Element[] tokens)
  {
    super(address, protocol);
    this.tokens = tokens;
  }

  public SoapSecurityEndpoint(String address, String protocol, Element token)
  {
    this(address, protocol, token == null ? null : new Element[] { token });
  }

  /** The tokens, or null for none. */
  public Element[] tokens()
  {
    return tokens;
  }
}
