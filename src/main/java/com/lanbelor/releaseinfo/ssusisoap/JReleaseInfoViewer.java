package com.lanbelor.releaseinfo.ssusisoap;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;

/**
 * Shows the release info of a ReleaseInfo class, as text on standard output or in a Swing dialog.
 */
public class JReleaseInfoViewer
{
  private final ReleaseInfo info;

  public JReleaseInfoViewer(Class<?> infoClass) throws ReflectiveOperationException
  {
    info = (ReleaseInfo) infoClass.getDeclaredConstructor().newInstance();
  }

  private String text()
  {
    return info.getProject() + "\nVersion: " + info.getVersion() + "\nBuild number: " + info.getBuildNumber()
        + "\nBuild date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(info.getBuildDate())
        + "\nCompany: " + info.getCompany();
  }

  public void showText()
  {
    System.out.println(text());
  }

  /**
   * Opens a modal dialog and returns when it is closed.
   */
  public void showInfo()
  {
    JOptionPane.showMessageDialog(null, text(), info.getProject() + " release info", JOptionPane.INFORMATION_MESSAGE);
  }
}
