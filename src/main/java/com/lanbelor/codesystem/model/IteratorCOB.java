package com.lanbelor.codesystem.model;

import java.util.List;

/**
 * The selected code objects of a collection, in order.
 */
public interface IteratorCOB<T> extends Iterable<T>
{
  List<T> getList();
}
