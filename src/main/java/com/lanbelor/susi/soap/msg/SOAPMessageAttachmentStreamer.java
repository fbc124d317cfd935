package com.lanbelor.susi.soap.msg;

import com.lanbelor.generalpurpose.utils.bytes.KPM;
import com.lanbelor.translog.log.msg.STL;
import com.sun.xml.messaging.saaj.soap.ver1_2.SOAPMessageFactory1_2Impl;

import jakarta.xml.soap.MimeHeader;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Streams an SOAP with attachment
 * 
 * <p>
 * This class provides the option to read a SOAP message out of a incoming transport 
 * url connection, without the normal overhead of reading att binary data.<br>
 * The incoming attachment handler provides the output stream the attachment is written to 
 * (the binary data is not read up to the byte array inside the SOAPMessage, 
 * but just to the output stream by the handler).<br>
 * 
 */
public class SOAPMessageAttachmentStreamer {
	
	/**
	 * One SOAP 1.2 factory shared by all instances; both response paths are parsed as SOAP 1.2.
	 */
	private static SOAPMessageFactory1_2Impl soap12Factory = new SOAPMessageFactory1_2Impl();
	
	/**
	 * POSTs rq and reads the response. Any HTTP status but 200 throws. A multipart response
	 * buffers the envelope in memory and hands each attachment to handler as a stream.
	 */
	public SOAPMessage stream(STL l, SOAPMessage rq,  HttpURLConnection uc, AttachmentStreamHandler handler) throws Exception {
		l.startPart(getClass(), "streamSOAP");
		try{
			l.trace("using Spirit/SOAPConnection/streaming");
			if (handler == null) {
				throw new Exception("AttachmentStreamHandler is null");
			}
			
			l.startPart(getClass(), "processRequest");
			try{
				// process request to output
				MimeHeaders h = rq.getMimeHeaders();
				Iterator<MimeHeader> it = h.getAllHeaders();
				while(it.hasNext()){
					MimeHeader a = it.next();
					uc.addRequestProperty(a.getName(), a.getValue());
				}
				
				uc.setRequestMethod("POST");
				uc.setDoOutput(true);
				uc.setDoInput(true);
				OutputStream out = uc.getOutputStream();
				rq.writeTo(out);
				// The request body must be complete before the response code is read.
				out.close();
				
				// read response - error handling
				if (uc.getResponseCode() != 200) {
					String rspMsg = "HttpStatus ["+uc.getResponseCode()+"/"+uc.getResponseMessage()+"]";
					l.warn(rspMsg);
					throw new Exception(rspMsg);
				}
			} finally {
				l.stopActPart();
			}
			
			// read response - normal handling with streaming
			InputStream in = uc.getInputStream();
			// The response must carry a Content-Type header.
			String contentType = uc.getHeaderField("Content-Type");
			int boundI = contentType.indexOf("boundary=");
			if (boundI == -1) {
				// read all attachments with standard method (reading into buffer)
				l.startPart(getClass(), "handleNoBoundaryMessage");
				try{
					MimeHeaders mime_headers = new MimeHeaders();
					Iterator<String> itH = uc.getHeaderFields().keySet().iterator();
					while(itH.hasNext()){
						String name = itH.next();
						// HttpURLConnection lists the status line under a null key; it is not a
						// MIME header.
						if (name != null && !name.equals("null")) {
							String value = uc.getHeaderField(name);
							
							if(l.shouldLog().trace())l.trace("addMimeHeader [name:"+name+", value:"+value+"]");
							mime_headers.addHeader(name, value);
						}
					}
					return soap12Factory.createMessage(mime_headers, in);
				}finally{
					l.stopActPart();
				}
			} else {
				
				// we read the SOAP envelope and then all attachments
				SOAPMessage rsp = null;
				String boundary;
				byte[] boundaryBA;
				l.startPart(getClass(), "handleSoapEnv");
				try{
					// the boundary value ends at the next ';' or at the end of the header
					int boundEnd = contentType.indexOf(";", boundI);
					if (boundEnd == -1) {
						boundEnd = contentType.length();
					}
					// +9 skips `boundary=`; the quotes of a quoted value are dropped, so both
					// `boundary="abc"` and `boundary=abc` give "--abc".
					boundary = "--" + contentType.substring(boundI + 9, boundEnd).trim().replaceFirst("^\"", "").replaceFirst("\"$", "");
					// Uses the platform default charset.
					boundaryBA = boundary.getBytes();
					
					l.trace("boundary is :"+boundary);
					
					
					// read SOAP envelope until boundary
					// first check beginning = marker
					int start = KPM.indexOf(in, boundaryBA, boundaryBA.length);
					// The stream must begin directly with the boundary.
					if (start != 0) {
						throw new Exception("SOAPMessage does not start with boundary :"+boundary);
					}
					// every later delimiter includes the CRLF that ends the part before it (RFC 2046)
					boundaryBA = ("\r\n" + boundary).getBytes();

					// end of message before the envelope is an error
					if (endOfMessage(in, boundary, l)) {
						throw new Exception("end of message before body received - found end boundary :--"+boundary);
					}
					
					// read and skip the part headers of the SOAP envelope
					readHeaders(in, 1024);
					
					// Only the envelope part is buffered fully in memory.
					ByteArrayOutputStream outEnv = new ByteArrayOutputStream();
					KPM.writeTo(in, boundaryBA, outEnv, false, l);
					ByteArrayInputStream inNew = new ByteArrayInputStream(outEnv.toByteArray());
					// Its part headers were consumed by readHeaders, so no MIME headers are
					// passed.
					rsp = soap12Factory.createMessage(null, inNew);
				}finally{
					l.stopActPart();
				}
	
				// now, read all attachments
				l.startPart(getClass(), "streamAttachments");
				try{
					while (!endOfMessage(in, boundary, l)) {
						Map<String, String> aheaders = readHeaders(in, 1024);
						String contentID = aheaders.get("content-id");
						// Example: "<part1@x>" becomes "part1@x".
						contentID = contentID != null ? contentID.replaceFirst("^<", "").replaceFirst(">$", "") : null;
						OutputStream out = null;
						try {
							out = handler.startStreamAttachment(rsp, aheaders, contentID);
							if (out == null) {
								throw new Exception("attachment stream handler did return a null OutputStream, unable to stream attachment :"+aheaders);
							}
							
							// write attachment to stream
							long indexEnd = KPM.writeTo(in, boundaryBA, out, false, l);
							if (indexEnd == -1) {
								throw new Exception("end boundary of attachment not found :"+boundary);
							}
							
							handler.endStreamAttachment(rsp, aheaders, out, contentID);
						} catch (Exception e) {
							// out is null when the handler gave no stream: the part's body is skipped
							// up to its delimiter. The failure goes to the handler and the loop
							// continues with the next part; only an exception from the handler
							// aborts.
							if (out == null) {
								KPM.indexOf(in, boundaryBA, Integer.MAX_VALUE);
							}
							handler.errorStreamAttachment(rsp, aheaders, out, contentID, e);
						}
					}
				}finally{
					l.stopActPart();
				}
				
				return rsp;
			}
		}finally{
			l.stopActPart();
		}
		
	}

	/**
	 * Reads exactly two bytes after a boundary: "--" marks the closing boundary, anything else
	 * (normally CRLF) is consumed and discarded. EOF throws.
	 */
	private boolean endOfMessage(InputStream in, String boundary, STL l) throws Exception {
		int firstByte = in.read();
		int secondByte = in.read();
		if (firstByte == -1 || secondByte == -1) {
			throw new Exception("end of message boundary not found :--"+boundary);
		}
		
		if (firstByte == '-'  && secondByte == '-') {
			l.trace("END of streaming SOAP message - found STOP boundary :--"+boundary);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads and parses the mime headers from the stream.
	 * Header names are returned in lower case.
	 * 
	 * @return A {@link Map} object containing the header name key and its value. 
	 */
	private Map<String, String> readHeaders(InputStream in, int maxSize)
			throws Exception {
		// A repeated header name overwrites the earlier value.
		Map<String, String> map = new HashMap<String, String>();
		
		int value;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
    	int readCount = 0;
		do {
			value = in.read();
			readCount++;
			// test if max size is hit
			if(readCount > maxSize) {
				throw new Exception("MAX sisze hit while reading headers");
			}
			// EOF is not allowed here
			if (value == -1) {
				throw new Exception("EOF while reading headers");
			}
			if (value == '\r') {
				value = in.read();
				if (value == '\n') {
					// End of header line - get string
					String header = new String(out.toByteArray());
					int colonIndex = header.indexOf(':');
					if (colonIndex == -1) {
						throw new Exception("no header key-value delim :"+header);
					}
					map.put(new String(header.substring(0, colonIndex).trim()).toLowerCase(), new String(header.substring(colonIndex + 1).trim()));
					out.reset();
					// The first byte of the next line; unless it starts CRLF, the blank line
					// ending the block, it is kept as the start of the next header.
					value = in.read();
					if (value == '\r') {
						value = in.read();
						if (value == '\n') {
							break;
						}
					}
				}
			}
			out.write(value);
		} while (true);
		
		return map;
	}	
	

}
