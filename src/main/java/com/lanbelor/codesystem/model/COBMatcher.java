package com.lanbelor.codesystem.model;

import java.util.ArrayList;
import java.util.List;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Selects objects below a root by a path such as "Host/Service+SUSI/Gateway": '/' separates the levels,
 * '+' separates alternatives of one level, and a name matches a child by its key or its element name.
 * The optional filter is a regular expression the key of each selected object must match.
 */
public class COBMatcher
{
  private final String[] levels;
  private final String filter;

  public COBMatcher(String path, String filter)
  {
    this.levels = path.replaceAll("^/+", "").split("/");
    this.filter = filter;
  }

  /** @return a mutable list of the objects the path addresses, in document order */
  @SuppressWarnings("unchecked")
  public <T> List<T> getMatchingChilds(CodeObject root)
  {
    List<CodeObject> act = new ArrayList<CodeObject>();
    act.add(root);
    for (String level : levels)
    {
      List<String> names = List.of(level.split("\\+"));
      List<CodeObject> next = new ArrayList<CodeObject>();
      for (CodeObject o : act)
        for (CodeObject c : o.getChilds())
          if (names.contains(c.getKey()) || names.contains(c.getElemName()))
            next.add(c);
      act = next;
    }
    List<T> res = new ArrayList<T>();
    for (CodeObject o : act)
      if (filter == null || (o.getKey() != null && o.getKey().matches(filter)))
        res.add((T) o);
    return res;
  }
}
