package com.lanbelor.config.interfaces.security;

/**
 * The side of a connection an SSL configuration is used for.
 */
public enum SSLConfigType
{
  Client, Server
}
