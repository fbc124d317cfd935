package com.lanbelor.susi.core.resource;

import com.lanbelor.codesystem.access.CodeItem;

/**
 * A configured resource: a named container of child items (mappings, headers, actions, ...).
 */
public interface SusiResource extends CodeItem
{
}
