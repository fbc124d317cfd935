/*
 * A HashMap from prefix to URI that serves as an XPath NamespaceContext: entries put into the map
 * are what expressions resolve against.
 */
package com.lanbelor.xml.xpath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Prefix to namespace URI map used as the namespace context of XPath expressions.
 */
public class XMLNamespaceResolver extends HashMap<String, String> implements NamespaceContext
{
  private static final long serialVersionUID = 1L;

  @Override
  public String getNamespaceURI(String prefix)
  {
    // An unknown prefix yields the empty no-namespace URI, not null.
    return getOrDefault(prefix, XMLConstants.NULL_NS_URI);
  }

  @Override
  public String getPrefix(String namespaceURI)
  {
    Iterator<String> it = getPrefixes(namespaceURI);
    // Several prefixes can map to one URI; the one returned is whichever the hash map iterates
    // first.
    return it.hasNext() ? it.next() : null;
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceURI)
  {
    return entrySet().stream().filter(e -> e.getValue().equals(namespaceURI)).map(Map.Entry::getKey).iterator();
  }
}
