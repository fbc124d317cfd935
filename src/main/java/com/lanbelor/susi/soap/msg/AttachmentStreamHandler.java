package com.lanbelor.susi.soap.msg;

import jakarta.xml.soap.SOAPMessage;

import java.io.OutputStream;
import java.util.Map;

/**
 * Streams (and handles) attachments of an SOAPMessage.
 * 
 * @see SOAPMessageAttachmentStreamer
 * 
 */
public interface AttachmentStreamHandler {

	/**
	 * Provides an OutputStream to write the read attachment to.<br><br>
	 * 
	 * Returning null is treated as an error and reported via errorStreamAttachment(...).
	 * 
	 * @param rq the SOAP message the attachment belongs to
	 * @param mimeH attachment mime header
	 * @param contentId content id from attachment
	 * @return the stream the attachment is written to
	 */
	public OutputStream startStreamAttachment(SOAPMessage rq, Map<String, String> mimeH, String contentId) throws Exception;
	
	/**
	 * Attachment stream finished.
	 */
	public void endStreamAttachment(SOAPMessage rq, Map<String, String> mimeH, OutputStream att, String contentId) throws Exception;
	
	/**
	 * Stream attachment finished with an error.
	 */
	public void errorStreamAttachment(SOAPMessage rq, Map<String, String> mimeH, OutputStream att, String contentId, Exception e) throws Exception;

}
