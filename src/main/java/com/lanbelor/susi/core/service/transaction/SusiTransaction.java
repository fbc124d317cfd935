package com.lanbelor.susi.core.service.transaction;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.susi.core.service.handler.SusiHandlerImpl;

import java.util.List;

/**
 * A configured transaction: the handlers a service runs for the requests it matches.
 */
public interface SusiTransaction extends CodeItem
{
  /** @return the handlers of the transaction in configured order */
  List<SusiHandlerImpl> handlers();
}
