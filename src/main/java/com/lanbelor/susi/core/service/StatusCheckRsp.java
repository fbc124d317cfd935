package com.lanbelor.susi.core.service;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.obj.STLLevel;

/**
 * One result of an alive check of a service, kept by the service until its next check round and shown
 * by its status report.
 */
public class StatusCheckRsp
{
  final SusiBaseServiceImpl service;
  final boolean success;
  final STLLevel level;
  final String text;
  final SException exception;

  public StatusCheckRsp(SusiBaseServiceImpl service, boolean success, STLLevel level, String text)
  {
    this(service, success, level, text, null);
  }

  public StatusCheckRsp(SusiBaseServiceImpl service, boolean success, STLLevel level, String text, SException exception)
  {
    this.service = service;
    this.success = success;
    this.level = level;
    this.text = text;
    this.exception = exception;
  }
}
