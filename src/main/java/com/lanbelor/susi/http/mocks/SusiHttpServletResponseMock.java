/*
 * Captures a servlet response in memory so its output can be inspected afterwards. Bytes written
 * through the output stream or the writer end up in one byte buffer that getOutB exposes.
 * setHeader, addHeader and addDateHeader fill a single header map, which getMimeHeaders copies
 * into SOAP MimeHeaders. setStatus and sendError(int) record a status that getStatus returns. Most
 * other response methods do nothing or return fixed values.
 */
package com.lanbelor.susi.http.mocks;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.soap.MimeHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SusiHttpServletResponseMock implements HttpServletResponse {
	
	private final ByteArrayOutputStream outB = new ByteArrayOutputStream();
	/**
	 * Stays -1 until setStatus or sendError(int) sets it.
	 */
	private int status = -1;
	private String statusValue = null;
	/**
	 * Only stored; no method shown reads it back.
	 */
	private int contentLen = 0;
	/**
	 * Maps each header name to one string; a header added repeatedly holds the merged parts in
	 * that single value.
	 */
	private HashMap<String, String> headers = new HashMap<>();
	
	
	public ByteArrayOutputStream getOutB() {
		return outB;
	}

	/**
	 * Each written byte is appended to outB, so getOutB shows everything written so far, whether
	 * it came through this stream or a writer.
	 */
	private final ServletOutputStream out = new ServletOutputStream() {
		
		@Override
		public void write(int b) throws IOException {
			outB.write(b);
		}

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {
			
		}
	};

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	private String contentType = null;
	@Override
	public String getContentType() {
		return this.contentType;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return out;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// Every call wraps the same stream in a new PrintWriter. PrintWriter buffers characters,
		// so text reaches outB only after that writer is flushed or closed.
		return new PrintWriter(out);
	}

	@Override
	public void setCharacterEncoding(String charset) {
		
	}

	@Override
	public void setContentLength(int len) {
		contentLen = len;
	}

	@Override
	public void setContentType(String type) {
		this.contentType = type;
	}

	@Override
	public void setBufferSize(int size) {
		
	}


	@Override
	public int getBufferSize() {
		return 0;
	}

	@Override
	public void flushBuffer() throws IOException {
		
	}

	@Override
	public void resetBuffer() {
		
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public void reset() {
		
	}

	@Override
	public void setLocale(Locale loc) {
		
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public void addCookie(Cookie cookie) {
		
	}

	@Override
	public boolean containsHeader(String name) {
		return false;
	}

	@Override
	public String encodeURL(String url) {
		return null;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return null;
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
	}

	@Override
	public void sendError(int sc) throws IOException {
		// Records the status only; nothing is written to the body.
		setStatus(sc);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		
	}

	@Override
	public void setDateHeader(String name, long date) {
		
	}

	@Override
	public void addDateHeader(String name, long date) {
		
		// Formats the date with Date.toString and passes it through addHeader, so it is merged
		// with any value already stored under that name.
		addHeader(name, "" + new Date(date));
	}

	@Override
	public void setHeader(String name, String value) {
		// Replaces the whole stored value without merging, unlike addHeader.
		headers.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		
		String header = headers.get(name);
		
		// merge the existing and the new ';'-separated parts without duplicates
		if ( header != null )
		{
			String[] headers = header.split(";");
			
			ArrayList<String> list = new ArrayList<>();
			
			for ( String h : headers )
			{
				h = h.trim();
				if ( !list.contains( h ) )
					list.add(h);
			}
			
			headers = value.split(";");
			
			for ( String h : headers )
			{
				h = h.trim();
				if ( !list.contains( h ) )
					list.add(h);
			}
			
			// Example: stored "a; b" plus new value "b;c" gives the list [a, b, c], which is
			// joined as "a; b; c; " with a trailing separator.
			header = "";
			for ( String h : list )
				header = header + h + "; ";
		}
		else header = value;
		
		// Prints every header this method stores to standard output.
		System.out.println("new Header - " + name + ":" + header);
		
		headers.put(name, header);
	}

	public MimeHeaders getMimeHeaders(){
	
		MimeHeaders mh = new MimeHeaders();

		// Each map entry becomes exactly one MimeHeaders entry, so merged values stay a single
		// string.
		Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			mh.addHeader(entry.getKey(), entry.getValue());
		}
		
		return mh;
	}
	

	
	@Override
	public void setIntHeader(String name, int value) {
		
	}

	@Override
	public void addIntHeader(String name, int value) {
	}

	@Override
	public void setStatus(int sc) {
	this.status = sc;
	}

	
	
	@Override
	public int getStatus() {
		return status;
	}
	
	public String getStatusValue() {
		return statusValue;
	}

	@Override
	public void setContentLengthLong(long len) {
		
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return null;
	}
}
