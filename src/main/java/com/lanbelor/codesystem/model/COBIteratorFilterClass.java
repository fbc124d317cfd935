package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Accepts the code objects that are instances of a class or interface.
 */
public class COBIteratorFilterClass implements COBIteratorFilter
{
  private final Class<?> c;

  public COBIteratorFilterClass(Class<?> c)
  {
    this.c = c;
  }

  @Override
  public boolean matches(CodeObject cob)
  {
    return c.isInstance(cob);
  }
}
