/*
 * Copies, in one pass at construction, the children that pass every filter into a list, which
 * iteration and getList then share.
 */
package com.lanbelor.codesystem.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.lanbelor.codesystem.access.CodeObject;

/**
 * Selects, in order, the objects of a collection that are instances of a type or pass all filters.
 */
public class IteratorCOBImpl<T> implements IteratorCOB<T>
{
  private final List<T> list = new ArrayList<T>();

  public IteratorCOBImpl(Class<T> type, Collection<? extends CodeObject> childs)
  {
    // The type-only form becomes a single instanceof filter, so instances of subclasses of type
    // also pass.
    this(childs, new COBIteratorFilter[] { new COBIteratorFilterClass(type) });
  }

  @SuppressWarnings("unchecked")
  public IteratorCOBImpl(Collection<? extends CodeObject> childs, COBIteratorFilter[] filters)
  {
    if (childs != null)
      for (CodeObject c : childs)
      {
        boolean ok = true;
        for (COBIteratorFilter f : filters)
          ok = ok && f.matches(c);
        if (ok)
          list.add((T) c);
      }
  }

  @Override
  public List<T> getList()
  {
    return list;
  }

  @Override
  public Iterator<T> iterator()
  {
    return list.iterator();
  }
}
