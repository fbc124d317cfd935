package com.lanbelor.xml.inspection.data;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed sPath, a path of steps over the elements of a DOM tree:
 * <ul>
 * <li>Steps are separated by '/'; '//' before a step searches all descendants instead of the children.</li>
 * <li>The first step names the context element itself; a leading '//' searches the context and its
 * descendants.</li>
 * <li>A step is a name ('p:local', 'local', '*', 'p:*'), optionally followed by predicates in brackets. An
 * unprefixed name matches that local name in any namespace. A step without a name keeps the current element and
 * only applies its predicates (so a trailing '/' is harmless).</li>
 * <li>'@name' selects attributes of the current element; it must be the last step.</li>
 * <li>A predicate holds terms joined by '/and/': '@a' or 'exists(@a)' (the attribute exists), '@a='v'' (it has
 * that value). A term '@xmlns:p='uri'' tests nothing but binds the prefix p for the whole path.</li>
 * </ul>
 * E.g. <code>env:Header[@xmlns:env='http://www.w3.org/2003/05/soap-envelope']/Security//Assertion[@Version]/@ID</code>.
 */
public class CExpression
{
  enum Axis
  {
    SELF, SELF_OR_DESCENDANT, CHILD, DESCENDANT
  }

  /** A parsed step; tests are {qualified attribute name, value or null}. */
  static class Step
  {
    Axis axis;
    boolean attribute;
    String name;
    final List<String[]> tests = new ArrayList<String[]>();
  }

  private static final Pattern TERM = Pattern.compile("exists\\(\\s*@([^\\s=()'\"]+)\\s*\\)|@([^\\s=()'\"]+)(?:\\s*=\\s*(['\"])(.*)\\3)?");

  final String sPath;
  final List<Step> steps = new ArrayList<Step>();
  final Map<String, String> namespaces = new HashMap<String, String>();
  private int pos;

  public CExpression(String sPath) throws ParseException
  {
    this.sPath = sPath;
    Axis axis = Axis.SELF;
    if (sPath.startsWith("//"))
    {
      axis = Axis.SELF_OR_DESCENDANT;
      pos = 2;
    }
    else if (sPath.startsWith("/"))
    {
      pos = 1;
    }
    while (true)
    {
      Step step = step(axis);
      steps.add(step);
      if (pos >= sPath.length())
      {
        break;
      }
      if (step.attribute)
      {
        throw error("an attribute step must be the last step");
      }
      pos++;
      axis = Axis.CHILD;
      if (pos < sPath.length() && sPath.charAt(pos) == '/')
      {
        axis = Axis.DESCENDANT;
        pos++;
      }
    }
  }

  private Step step(Axis axis) throws ParseException
  {
    Step step = new Step();
    step.attribute = pos < sPath.length() && sPath.charAt(pos) == '@';
    int start = step.attribute ? ++pos : pos;
    while (pos < sPath.length() && "[/".indexOf(sPath.charAt(pos)) < 0)
    {
      pos++;
    }
    step.name = sPath.substring(start, pos).trim();
    if (step.name.isEmpty() ? step.attribute : !step.name.matches("[^\\s\\]'\"=@()]+"))
    {
      throw error("invalid name '" + step.name + "'");
    }
    step.axis = axis == Axis.CHILD && (step.attribute || step.name.isEmpty()) ? Axis.SELF : axis;
    while (pos < sPath.length() && sPath.charAt(pos) == '[')
    {
      if (step.attribute)
      {
        throw error("an attribute step takes no predicate");
      }
      predicate(step);
    }
    if (pos < sPath.length() && sPath.charAt(pos) != '/')
    {
      throw error("'/' expected");
    }
    return step;
  }

  private void predicate(Step step) throws ParseException
  {
    int start = ++pos;
    char quote = 0;
    for (; pos < sPath.length(); pos++)
    {
      char c = sPath.charAt(pos);
      if (quote != 0)
      {
        quote = c == quote ? 0 : quote;
      }
      else if (c == '\'' || c == '"')
      {
        quote = c;
      }
      else if (c == ']' || sPath.startsWith("/and/", pos))
      {
        term(step, sPath.substring(start, pos).trim());
        if (c == ']')
        {
          pos++;
          return;
        }
        pos += 4;
        start = pos + 1;
      }
    }
    throw error("']' expected");
  }

  private void term(Step step, String term) throws ParseException
  {
    Matcher m = TERM.matcher(term);
    if (!m.matches())
    {
      throw error("invalid predicate term '" + term + "'");
    }
    String name = m.group(1) != null ? m.group(1) : m.group(2);
    if (name.startsWith("xmlns:") && m.group(4) != null)
    {
      namespaces.put(name.substring(6), m.group(4));
    }
    else
    {
      step.tests.add(new String[] { name, m.group(4) });
    }
  }

  private ParseException error(String msg)
  {
    return new ParseException("invalid sPath '" + sPath + "' at " + pos + ": " + msg, pos);
  }

  @Override
  public String toString()
  {
    return sPath;
  }
}
