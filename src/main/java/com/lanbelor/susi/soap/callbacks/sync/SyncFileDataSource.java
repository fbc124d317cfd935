package com.lanbelor.susi.soap.callbacks.sync;

import jakarta.activation.FileDataSource;

import java.io.File;

/**
 * Serves a file to sync as attachment content. The content type is always
 * application/octet-stream, whatever the file name suggests, as the attachment declares it.
 */
public class SyncFileDataSource extends FileDataSource
{
  public SyncFileDataSource(File file)
  {
    super(file);
  }

  @Override
  public String getContentType()
  {
    return "application/octet-stream";
  }
}
