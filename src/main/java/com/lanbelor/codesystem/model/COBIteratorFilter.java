package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Accepts or rejects code objects while iterating children.
 */
public interface COBIteratorFilter
{
  boolean matches(CodeObject cob);
}
