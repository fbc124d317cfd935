/*
 * Holds one node of a code-system tree: an ordered attribute map read through typed accessors, a
 * live child list, and a parent link that is set when children are assigned. Key lookups scan only
 * direct children and insist on uniqueness. Path and root methods walk parent links upward, while
 * the dump walks children downward. CSStoreImpl builds instances reflectively, fills attributes
 * and then children, and calls afterInitCS once the whole tree exists.
 */
package com.lanbelor.codesystem.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;

/**
 * The base class of every configuration object: attributes, children in document order and the parent.
 */
public class CI implements CodeItem, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Insertion-ordered, so toString dumps attributes in the order they were set; setAttributes may
   * swap in any HashMap, which loses that order.
   */
  private HashMap<String, String> attributes = new LinkedHashMap<String, String>();
  private ArrayList<CodeObject> childs = new ArrayList<CodeObject>();
  private CodeObject parent;

  public CI()
  {
  }

  @Override
  public String getKey()
  {
    return getAttrVal(COBAttribute.key.name());
  }

  @Override
  public String getValue()
  {
    return getAttrVal(COBAttribute.value.name());
  }

  @Override
  public String getElemName()
  {
    return getAttrVal(COBAttribute.elemName.name());
  }

  @Override
  public HashMap<String, String> getAttributes()
  {
    return attributes;
  }

  @Override
  public void setAttributes(HashMap<String, String> attrs)
  {
    // A null map becomes an empty one, so getAttributes never returns null.
    attributes = attrs != null ? attrs : new LinkedHashMap<String, String>();
  }

  @Override
  public void setAttribute(String name, String value)
  {
    if (value == null)
      attributes.remove(name);
    else
      attributes.put(name, value);
  }

  @Override
  public String getAttrVal(String name)
  {
    return attributes.get(name);
  }

  @Override
  public String getAttrVal(String name, String def)
  {
    String v = attributes.get(name);
    return v != null ? v : def;
  }

  @Override
  public String getAttrValNotNull(String name) throws CodeSystemException
  {
    String v = attributes.get(name);
    if (v == null)
      throw new CodeSystemItemNotFoundException("mandatory attribute '" + name + "' is missing at " + buildCfgHierarchyInfo());
    return v;
  }

  @Override
  public Boolean getAttrValBool(String name, boolean def)
  {
    String v = attributes.get(name);
    // Trimmed and case-insensitive: " TRUE " gives true and "yes" gives false; only a missing
    // attribute yields def.
    return v != null ? Boolean.valueOf(v.trim()) : def;
  }

  @Override
  public int getAttrValInt(String name, int def)
  {
    String v = attributes.get(name);
    // Blank text counts as absent; non-numeric text such as "12a" throws NumberFormatException
    // rather than returning def.
    return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
  }

  @Override
  public String[] getAttrValStrgA(String name) throws CodeSystemException
  {
    return split(attributes.get(name));
  }

  @Override
  public List<String> getAttrValStrgList(String name, String def) throws CodeSystemException
  {
    // def applies only when the attribute is absent; a blank value gives an empty list, never def.
    String[] a = split(getAttrVal(name, def));
    // A fresh ArrayList, so callers may modify the result without touching the attribute.
    return a != null ? new ArrayList<String>(Arrays.asList(a)) : new ArrayList<String>();
  }

  private static String[] split(String v)
  {
    if (v == null)
      return null;
    if (v.trim().isEmpty())
      return new String[0];
    // Example: "a, b,,c" yields [a, b, "", c]; String.split drops trailing empty parts, so "a,b,"
    // yields [a, b].
    String[] a = v.split(",");
    for (int i = 0; i < a.length; i++)
      a[i] = a[i].trim();
    return a;
  }

  @Override
  public ArrayList<CodeObject> getChilds()
  {
    return childs;
  }

  /** Sets the children; children that have no parent yet get this object as parent. */
  @Override
  public void setChilds(ArrayList<CodeObject> childs)
  {
    this.childs = childs != null ? childs : new ArrayList<CodeObject>();
    // A child that already has a parent keeps it, and children that are not CI never get linked.
    for (CodeObject c : this.childs)
      if (c instanceof CI ci && ci.parent == null)
        ci.parent = this;
  }

  @Override
  public List<CodeObject> getChildCOBs() throws CodeSystemException
  {
    // The live child list, the same one getChilds returns, not a copy.
    return childs;
  }

  @Override
  public CodeObject getParent()
  {
    return parent;
  }

  @Override
  public CodeItem getCI(String key) throws CodeSystemException
  {
    CodeItem found = null;
    // Scans every child even after a match so that a duplicate key is reported; key must be
    // non-null because equals is called on it.
    for (CodeObject c : childs)
      if (key.equals(c.getKey()))
      {
        if (found != null)
          throw new CodeSystemException("key '" + key + "' is not unique below " + buildCfgHierarchyInfo());
        found = (CodeItem) c;
      }
    return found;
  }

  @Override
  public CodeItem getCINotNull(String key) throws CodeSystemException
  {
    CodeItem ci = getCI(key);
    if (ci == null)
      throw new CodeSystemItemNotFoundException("item '" + key + "' not found below " + buildCfgHierarchyInfo());
    return ci;
  }

  /** The keys from the root (excluded) down to this object; a child without key is named by its element name. */
  @Override
  public String buildCfgHierarchyInfo()
  {
    String path = "";
    // Walks up and stops before the root; e.g. root > child with key "a" > child without key and
    // element "x" gives "/a/x".
    for (CodeObject o = this; o.getParent() != null; o = o.getParent())
      path = "/" + (o.getKey() != null ? o.getKey() : o.getElemName()) + path;
    // An object without a parent gets "/".
    return path.isEmpty() ? "/" : path;
  }

  @Override
  public String printPathes()
  {
    StringBuilder sb = new StringBuilder(buildCfgHierarchyInfo()).append('\n');
    for (CodeObject c : childs)
      sb.append(c.printPathes());
    return sb.toString();
  }

  @Override
  public SpiritCodeSystem getCS()
  {
    CodeObject o = this;
    while (o.getParent() != null)
      o = o.getParent();
    // A tree whose top is not a SpiritCodeSystem, such as a detached subtree, gives null.
    return o instanceof SpiritCodeSystem cs ? cs : null;
  }

  @Override
  public void afterInitCS() throws CodeSystemException
  {
  }

  /**
   * Dumps the object as XML: an element named by the runtime class name (no XML attributes), one nested
   * element per attribute, then the children dumped the same way.
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    dump(this, "", sb);
    return sb.toString();
  }

  private static void dump(CodeObject o, String indent, StringBuilder sb)
  {
    String name = o.getClass().getName();
    sb.append(indent).append('<').append(name).append(">\n");
    for (Map.Entry<String, String> a : o.getAttributes().entrySet())
      sb.append(indent).append("  <").append(a.getKey()).append('>').append(escape(a.getValue())).append("</").append(a.getKey()).append(">\n");
    // Recursion depth equals tree depth; each level indents two more spaces.
    for (CodeObject c : o.getChilds())
      dump(c, indent + "  ", sb);
    sb.append(indent).append("</").append(name).append(">\n");
  }

  private static String escape(String s)
  {
    // & is replaced first so the entities produced by the later replacements are not escaped
    // again; quotes stay as they are.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
