package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * Build metadata of an application. A generated subclass returns the values of one build; the
 * viewer reads them through these getters.
 */
public abstract class ReleaseInfo
{
  public abstract String getProject();

  public abstract String getVersion();

  public abstract String getBuildNumber();

  public abstract Date getBuildDate();

  public abstract String getCompany();
}
