package com.lanbelor.codesystem.access;

/**
 * The root object of a loaded code system.
 */
public interface SpiritCodeSystem extends CodeObject
{
  /** @return the name of the code system (the base name of its XML file) */
  String getName();
}
