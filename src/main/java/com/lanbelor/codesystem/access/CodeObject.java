package com.lanbelor.codesystem.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.lanbelor.codesystem.exception.CodeSystemException;

/**
 * An object of a code system: a map of String attributes ("key", "value", "elemName", ...) and
 * child objects in document order, below a parent, in a code system.
 */
public interface CodeObject extends Serializable
{
  /** @return the attribute "key", or null */
  String getKey();

  /** @return the attribute "value", or null */
  String getValue();

  /** @return the element name the object was configured with, or null */
  String getElemName();

  /** @return the live attribute map, never null */
  HashMap<String, String> getAttributes();

  void setAttributes(HashMap<String, String> attrs);

  /** Sets an attribute; a null value removes it. */
  void setAttribute(String name, String value);

  /** @return the raw attribute text, null when absent */
  String getAttrVal(String name);

  /** @return the raw attribute text, def when absent */
  String getAttrVal(String name, String def);

  /** @throws com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException when absent */
  String getAttrValNotNull(String name) throws CodeSystemException;

  /** @return "true" (ignoring case) as true, any other text as false, def when absent */
  Boolean getAttrValBool(String name, boolean def);

  /** @return the attribute as int, def when absent or empty */
  int getAttrValInt(String name, int def);

  /** @return the comma separated, trimmed parts; an empty array for "", null when absent */
  String[] getAttrValStrgA(String name) throws CodeSystemException;

  /** @return the comma separated, trimmed parts of the attribute, or of def when it is absent */
  List<String> getAttrValStrgList(String name, String def) throws CodeSystemException;

  /** @return the children in document order, never null */
  ArrayList<CodeObject> getChilds();

  void setChilds(ArrayList<CodeObject> childs);

  /** @return the direct child objects */
  List<CodeObject> getChildCOBs() throws CodeSystemException;

  /** @return the object this one is a child of, null for a root */
  CodeObject getParent();

  /**
   * @return the direct child whose current "key" attribute equals key (a literal, not a path), or null
   * @throws CodeSystemException when several children carry that key
   */
  CodeItem getCI(String key) throws CodeSystemException;

  /** like getCI, but throws CodeSystemItemNotFoundException when there is no such child */
  CodeItem getCINotNull(String key) throws CodeSystemException;

  /** @return the path "/key1/key2/..." of this object from the root (the root itself is not part of it, its path is "/") */
  String buildCfgHierarchyInfo();

  /** @return the paths of this object and all its descendants, one a line */
  String printPathes();

  /** @return the code system (root) this object belongs to, or null */
  SpiritCodeSystem getCS();

  /** Runs once the whole tree exists, children before parents. */
  void afterInitCS() throws CodeSystemException;
}
