/*
 * Holds a directory given at construction, plus a content ID and a size that callers set and read
 * later. As a SAX DefaultHandler it overrides no callbacks, so every parse event falls through to
 * the default no-op handling.
 */
package com.lanbelor.susi.soap.msg;

import java.io.File;

import org.xml.sax.helpers.DefaultHandler;

public class FileContainerStreamHandler extends DefaultHandler
{
	//-------------------------------------------------------------------------
	private File streamDir = null;
	//-------------------------------------------------------------------------
	private String contentID = null;
	//-------------------------------------------------------------------------
	private Long size = null;
	//-------------------------------------------------------------------------
	public FileContainerStreamHandler(File streamDir)
	{
		this.streamDir = streamDir;
	}
	//-------------------------------------------------------------------------
	public File getStreamDir()
	{
		return streamDir;
	}
	//-------------------------------------------------------------------------
	public void setID(String contentID)
	{
		this.contentID = contentID;
	}
	//-------------------------------------------------------------------------
	public String getID()
	{
		return contentID;
	}
	//-------------------------------------------------------------------------
	public void setSize(Long size)
	{
		this.size = size;
	}
	//-------------------------------------------------------------------------
	public Long getSize()
	{
		return size;
	}
	//-------------------------------------------------------------------------
}
