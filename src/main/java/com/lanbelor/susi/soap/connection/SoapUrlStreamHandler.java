/*
 * Stream handler that opens connections through its SSL-aware parent. When a listener was
 * supplied, it then passes each new connection and its URL to that listener before returning the
 * connection, so request settings are applied before first use. A null listener returns the
 * connection unchanged.
 */
package com.lanbelor.susi.soap.connection;

import com.lanbelor.security.ssl.SpiritUrlStreamHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SoapUrlStreamHandler extends SpiritUrlStreamHandler {

	Logger l = LogManager.getLogger(SoapUrlStreamHandler.class);

	private OpenConnectionListener openListener = null;

	public SoapUrlStreamHandler(SSLSocketFactory ssf,
			HostnameVerifier hostnameverifier, OpenConnectionListener openListener) {
		super(ssf, hostnameverifier);
		this.openListener = openListener;
	}

	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		URLConnection conn = super.openConnection(u);
		if (openListener != null) {
			openListener.openConnection(conn, u);
		}
		return conn;
	}

}
