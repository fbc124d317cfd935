package com.lanbelor.config.interfaces.domain;

import java.util.List;

/**
 * A list of domains.
 */
public interface Domains
{
  List<Domain> list() throws Exception;
}
