package com.lanbelor.codesystem.model;

/**
 * The reserved attribute names of every code object.
 */
public enum COBAttribute
{
  key, value, elemName
}
