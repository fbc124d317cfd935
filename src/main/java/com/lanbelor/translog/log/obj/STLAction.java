package com.lanbelor.translog.log.obj;

/**
 * The action a log is written for, optionally with a detail such as the servlet's join path.
 */
public class STLAction extends STLObj<String>
{
  public static final STLAction Action_HttpRequest = new STLAction("httpRequest");
  public static final STLAction Action_InitServletService = new STLAction("initServletService");
  public static final STLAction Action_StartService = new STLAction("startService");
  public static final STLAction Action_StopService = new STLAction("stopService");

  private final String detail;

  public STLAction(String action)
  {
    this(action, null);
  }

  public STLAction(String action, String detail)
  {
    super(action);
    this.detail = detail;
  }

  @Override
  public String toString()
  {
    return value() + (detail != null ? "[" + detail + "]" : "");
  }
}
