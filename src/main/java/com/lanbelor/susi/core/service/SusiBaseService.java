package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.access.CodeItem;

/**
 * Marks a configuration object as a service: something that is started, stopped and checked for alive.
 */
public interface SusiBaseService extends CodeItem
{
}
