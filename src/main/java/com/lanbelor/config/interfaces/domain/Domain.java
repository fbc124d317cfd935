package com.lanbelor.config.interfaces.domain;

/**
 * An identifier domain (assigning authority).
 */
public interface Domain
{
  /** @return the domain identifier, e.g. an OID */
  String domain();
}
