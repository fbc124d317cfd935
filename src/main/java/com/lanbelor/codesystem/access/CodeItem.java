package com.lanbelor.codesystem.access;

/**
 * An item of a code system, as returned by {@link CodeObject#getCI(String)}.
 */
public interface CodeItem extends CodeObject
{
}
