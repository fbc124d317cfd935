/*
 * Turns a parsed CExpression into a linked chain of steps with prefixes resolved to URIs, then
 * walks a DOM tree with it. Each node gathers candidates along its axis from the current element,
 * keeps those matching its name and attribute tests, and passes each to the next node, or adds it
 * to the result at the last step; an attribute step adds matching attributes instead. One
 * insertion-ordered set is shared by the whole walk, so a node reached by several paths appears
 * once.
 */
package com.lanbelor.xml.inspection.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A compiled sPath step with its prefixes resolved; it links to the node of the next step. A prefix that the
 * path does not bind is an error.
 */
public class CNode
{
  private final CExpression.Axis axis;
  private final boolean attribute;
  /** namespace URI (null: any) and local name (null: any) of the step; tests are {uri, local, value} */
  private final String ns;
  private final String local;
  private final List<String[]> tests = new ArrayList<String[]>();
  private final CNode next;

  public CNode(CExpression expression)
  {
    this(expression, 0);
  }

  /**
   * Builds the chain recursively from this index to the last step, so an unbound prefix anywhere
   * in the path throws here, before any selection runs.
   */
  private CNode(CExpression e, int index)
  {
    CExpression.Step step = e.steps.get(index);
    axis = step.axis;
    attribute = step.attribute;
    String[] name = resolve(e, step.name);
    ns = name[0];
    local = name[1];
    for (String[] t : step.tests)
    {
      String[] q = resolve(e, t[0]);
      tests.add(new String[] { q[0], q[1], t[1] });
    }
    next = index + 1 < e.steps.size() ? new CNode(e, index + 1) : null;
  }

  /**
   * Splits at the first colon: 'p:Body' gives {URI bound to p, "Body"}, 'Body' gives {null,
   * "Body"}, and '*', 'p:*' or an empty name give a null local name, which matches any.
   */
  private static String[] resolve(CExpression e, String qname)
  {
    int i = qname.indexOf(':');
    String uri = null;
    if (i >= 0)
    {
      uri = e.namespaces.get(qname.substring(0, i));
      if (uri == null)
      {
        throw new IllegalArgumentException("unbound prefix '" + qname.substring(0, i) + "' in sPath '" + e.sPath + "'");
      }
    }
    String localName = qname.substring(i + 1);
    return new String[] { uri, localName.isEmpty() || localName.equals("*") ? null : localName };
  }

  /** The nodes (elements, or attributes for a final '@' step) the path selects from the context, in document order. */
  public ArrayList<Node> select(Element context)
  {
    Set<Node> result = new LinkedHashSet<Node>();
    collect(context, result);
    return new ArrayList<Node>(result);
  }

  private void collect(Element current, Set<Node> result)
  {
    List<Element> elements = new ArrayList<Element>();
    // SELF and SELF_OR_DESCENDANT take the current element; every axis but SELF adds its children,
    // and the two descendant axes add all descendants.
    if (axis == CExpression.Axis.SELF || axis == CExpression.Axis.SELF_OR_DESCENDANT)
    {
      elements.add(current);
    }
    if (axis != CExpression.Axis.SELF)
    {
      children(current, axis != CExpression.Axis.CHILD, elements);
    }
    for (Element e : elements)
    {
      if (attribute)
      {
        // Tests and next are not consulted, since the parser makes an attribute step the last one
        // and gives it no predicates.
        result.addAll(attributes(e, ns, local));
      }
      else if (matches(e, ns, local) && passes(e))
      {
        if (next == null)
        {
          result.add(e);
        }
        else
        {
          next.collect(e, result);
        }
      }
    }
  }

  private boolean passes(Element e)
  {
    for (String[] t : tests)
    {
      // A test holds if some non-declaration attribute matches the name and, when a value is
      // given, equals it exactly; an unprefixed test name matches any namespace.
      if (attributes(e, t[0], t[1]).stream().noneMatch(a -> t[2] == null || t[2].equals(a.getValue())))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Preorder: each child element is added before its own descendants, which come before its next
   * sibling.
   */
  private static void children(Node n, boolean deep, List<Element> out)
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element)
      {
        out.add((Element) c);
        if (deep)
        {
          children(c, true, out);
        }
      }
    }
  }

  /** The attributes of the element with that name, namespace declarations excluded. */
  private static List<Attr> attributes(Element e, String ns, String local)
  {
    List<Attr> list = new ArrayList<Attr>();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Attr a = (Attr) attrs.item(i);
      // Declarations are also recognised by name, since a DOM built without namespace awareness
      // leaves their namespace URI null.
      boolean decl = XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) || a.getName().equals("xmlns")
          || a.getName().startsWith("xmlns:");
      if (!decl && matches(a, ns, local))
      {
        list.add(a);
      }
    }
    return list;
  }

  private static boolean matches(Node n, String ns, String local)
  {
    // A null local name, as in a DOM built without namespace awareness, falls back to the text
    // after the colon of the node name.
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
    return (local == null || local.equals(name)) && (ns == null || ns.equals(n.getNamespaceURI()));
  }
}
