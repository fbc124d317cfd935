/*
 * Turns a WSE endpoint configuration into a URL bound to its own stream handler, so that every
 * connection opened from it first gets timeouts and request headers. For secure endpoints it
 * initialises the SSL handler for the config's cfgKey once and installs it as the JVM-wide HTTPS
 * default. It then wraps the URL with SoapUrlStreamHandler, whose listener applies the headers.
 * For plain endpoints an anonymous handler opens the connection, directly or through a proxy, and
 * applies the same headers. Runtime properties from setRequestProp are read each time a connection
 * opens, so they must be set before then.
 */
package com.lanbelor.susi.soap.connection;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.WSEConnectProperty;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.security.ssl.ClientHTTPSSocket;
import com.lanbelor.security.ssl.SSLHandlerNotFoundException;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLInitHost;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/**
 * setting up the URL connection 
 * 
 */
public class URLConnectionSetup {

	/**
	 * additional connect properties for the URL
	 */
	private Map<String, String> connectProps = null;
	
	/**
	 * which URLConnection was used for the open connection 
	 * for receiving this one we have to use a special URLStreamHandler
	 */
	private URLConnection usedUrlConnection = null;
	
	/**
	 * setup the connection based on the WSE configuration
	 * 
	 * @param wse WSE configuration
	 * @param stl STL for reports
	 * @param inputData transaction data used to resolve configured connect properties
	 * @return setup done URL for the connection
	 * @throws SException if the configuration is missing or the connection setup fails
	 */
	public URL setup(final WSE wse, final STL stl, final SusiTransactionData inputData) throws SException {
		if (wse == null) {
			throw new SException(SExceptionInfo.WSEIsNull, "URLConnectionSetup");
		}
		if (stl.shouldLog().trace()) {
			stl.trace("URLConnectionSetup check setup for URL: "
					+ wse.url());
		}
		if (wse.isSecure()) {
			SSLConfig sslConfig;
			try {
				sslConfig = wse.sslConfig(SSLConfigType.Client);
			} catch (Exception e) {
				throw new SException(
						SExceptionInfo.UnableToAccessConfigEntry,
						"SSLConfigType.Client", wse.cfgKey(), e);
			}
			if (sslConfig == null) {
				throw new SException(
						SExceptionInfo.SSLConfigIsNull,
						wse.url(), wse.cfgKey());
			}
			// Unlocked fast check. It is repeated inside the lock so that concurrent callers run
			// the initialisation only once per SSL config.
			if (!sslConfig.sslSetupDone()) {
				try {
					// The SException thrown here is caught by the catch just below and rethrown as
					// UnableToAccessConfigEntry, with this exception as the cause. The trust store
					// check behaves the same way.
					if (sslConfig.keyStore() == null) {
						throw new SException(
								SExceptionInfo.KeyStoreKeyNotRecoverable,
								wse.url(), wse.cfgKey());
					}
				} catch (Exception e) {
					throw new SException(
							SExceptionInfo.UnableToAccessConfigEntry,
							"KeyStore - " + e.getMessage(), wse.cfgKey(), e);
				}
				try {
					if (sslConfig.trustStore() == null) {
						throw new SException(
								SExceptionInfo.TrustStoreOfSSLConfigIsNull,
								wse.url(), wse.cfgKey());
					}
				} catch (Exception e) {
					throw new SException(
							SExceptionInfo.UnableToAccessConfigEntry,
							"TrustStore - " + e.getMessage(), wse.cfgKey(), e);
				}
				try {
					synchronized (sslConfig) {
						if (!sslConfig.sslSetupDone()) {
							stl.startPart(getClass(),
									"initSSLHandler");
							stl.info("setup SSL for cfgKey: "+sslConfig.cfgKey());
							// Removes any handler already registered under this cfgKey, so the new
							// init replaces it instead of clashing with it.
							ClientHTTPSSocket.delete(sslConfig.cfgKey());
							ClientHTTPSSocket.initSSLHandler(
								sslConfig.cfgKey(),
								sslConfig
										.keyStore()
										.createKeyManagers(sslConfig.algorithm()),
								sslConfig
										.trustStore()
										.createTrustManagers(sslConfig.algorithm()),
								sslConfig.crl().getCRL(),
								SUtil.list2Str(sslConfig.cipherSuites()),
								sslConfig.tlsVersion());
							// The flag is set only after init succeeds, so a failed init is tried
							// again on the next setup call.
							sslConfig.sslSetupDone(true);
							stl.stopActPart();
						}
					}
				} catch (Exception e) {
					// Closes the initSSLHandler log part that was opened before the failure.
					stl.stopActPart();
					throw new SException(
							SExceptionInfo.SSLHandlerInitializationFailed,
							sslConfig.cfgKey(), "SSLConnectionSetup/"
									+ wse.cfgKey(), e);
				}
			}
			try {
				if (stl.shouldLog().debug()) {
					stl.debug("get SSLHandler using: "+sslConfig.cfgKey()+", algorithm: "+sslConfig.algorithm()+", version: "+sslConfig.tlsVersion()+", cipherSuites: "+sslConfig.cipherSuites()+" - overwrite default SSLSocketFactory");
				}
				ClientHTTPSSocket httpsSocket = ClientHTTPSSocket.getSSLHandler(sslConfig.cfgKey());
				// These setters change the defaults for every HttpsURLConnection in the JVM, not
				// only for this endpoint.
				HttpsURLConnection.setDefaultHostnameVerifier(httpsSocket.getHostnameVerifier());
				HttpsURLConnection.setDefaultSSLSocketFactory(httpsSocket.getSSLSocketFactory());
				URL url = wse.URL();
				SoapUrlStreamHandler urlStreamHandler = new SoapUrlStreamHandler(
						httpsSocket.getSSLSocketFactory(),
						httpsSocket.getHostnameVerifier(),
						createConnectionListener(wse, stl, inputData));
				// Proxy settings are passed on only when a proxy host is configured; otherwise the
				// handler keeps its own defaults.
				if (wse.proxyHost() != null) {
					urlStreamHandler.setProxyHost(wse.proxyHost());
					urlStreamHandler.setProxyPort(wse.proxyPort());
					urlStreamHandler.setProxyType(wse.proxyType());
				}
				// The spec is the full URL string, so the result points to the same address but
				// routes openConnection through the custom handler.
				return new URL(url, url.toString(), urlStreamHandler);
			} catch (SSLHandlerNotFoundException e) {
				throw new SException(SExceptionInfo.SSLHandlerNotFound,
						wse.url(), wse.cfgKey(), e);
			} catch (Exception e) {
				throw new SException(SExceptionInfo.SSLConnectionFailed,
						wse.url(), wse.cfgKey(), e);
			}
		} else {
			if (stl.shouldLog().trace()) {
				stl.trace("URLConnectionSetup NO SSL connection for url - URL: " + wse.url());
			}
			System.out.println("-----------------------------");
			try {
				URL url = wse.URL();
				return 	new URL(url, url.toExternalForm(),
						new URLStreamHandler() {
							@Override
							protected URLConnection openConnection(URL u)
									throws IOException {
								// Opens from the captured url, which still uses the default
								// handler. Calling u.openConnection here would re-enter this same
								// handler.
								HttpURLConnection clone_urlconnection = null;
								if (wse.proxyHost() != null) {
									stl.debug("Setting up a proxy:" + wse.proxyHost() + ":" + wse.proxyPort());
									InetSocketAddress proxyAddress = new InetSocketAddress(wse.proxyHost(), wse.proxyPort());
									// If no proxy type is configured, an HTTP proxy is used.
									clone_urlconnection = (HttpURLConnection) url.openConnection(new Proxy(wse.proxyType() != null ? wse.proxyType() : Proxy.Type.HTTP, proxyAddress));
								}
								else {
									clone_urlconnection = (HttpURLConnection) url.openConnection();
								}
								URLConnectionSetup.this.setRequestProps(clone_urlconnection, wse, stl, inputData);
								// Records the connection after the headers are set. The secure
								// path's listener records it before setting them.
								URLConnectionSetup.this.usedUrlConnection = clone_urlconnection;
								return clone_urlconnection;
							}
						});
			} catch (MalformedURLException e) {
				throw new SException(SExceptionInfo.MalformatedURLFormat,
						wse.url(), wse.cfgKey(), e);
			} catch (Exception e) {
				throw new SException(
						SExceptionInfo.UnableToAccessConfigEntry,
						wse.url(), wse.cfgKey(), e);
			}
		}
	}
	
	/**
	 * Listener for the secure path. It records the connection and then applies the same timeouts
	 * and headers as the plain path.
	 */
	private OpenConnectionListener createConnectionListener(final WSE wse, final STL stl, final SusiTransactionData inputData) {
		return new OpenConnectionListener() {
			@Override
			public void openConnection(URLConnection conn, URL u) throws IOException {
				URLConnectionSetup.this.usedUrlConnection = conn;
				URLConnectionSetup.this.setRequestProps(conn, wse, stl, inputData);
			}
		};
	}

	/**
	 * properties that are set explicitly and therefore skipped when applying the configured connect properties
	 */
	private static final Set<String> mapDefaultConnectProps = new HashSet<String>();
	static {
		mapDefaultConnectProps.add("contextID");
		mapDefaultConnectProps.add("messageID");
		mapDefaultConnectProps.add("STLID");
		mapDefaultConnectProps.add("x-forwarded-for");
	}
	
	/**
	 * Applies settings in this order: timeouts, fixed headers, configured headers, then runtime
	 * headers. setRequestProperty replaces an earlier value for the same key, so a runtime
	 * property overrides a configured one with the same name.
	 */
	private void setRequestProps(URLConnection conn, WSE wse, STL stl, SusiTransactionData inputData) throws IOException {
		boolean trace = stl.shouldLog().trace();
		if (trace) {
			stl.trace("URLConnectionSetup setRequestProps => connectTimeout: " + wse.connecTimeout()+", readTimeout: " + wse.readTimeout());
		}
		// A zero or negative timeout leaves the connection's default unchanged.
		if (wse.connecTimeout()>0) {
			conn.setConnectTimeout(wse.connecTimeout());
		}
		if (wse.readTimeout()>0) {
			conn.setReadTimeout(wse.readTimeout());
		}
		// give the contextID to the remote system
		if (stl.contextID() != null && wse.connectionProperties().propActive("contextID")) {
			if (trace) {
				stl.trace("URLConnectionSetup setRequestProps => contextID: " + stl.contextID());
			}
			conn.setRequestProperty("contextID", stl.contextID());
		}
		// forward the messageID too
		String msgID = (String) stl.getProp("messageID");
		if (msgID != null && wse.connectionProperties().propActive("messageID")) {
			if (trace) {
				stl.trace("URLConnectionSetup setRequestProps => messageID: " + msgID);
			}
			conn.setRequestProperty("messageID", msgID);
		}
		// forward the STLID too
		if (wse.connectionProperties().propActive("STLID")) {
			if (trace) {
				stl.trace("URLConnectionSetup setRequestProps => STLID: " + stl.getID().value());
			}
			conn.setRequestProperty("STLID", stl.getID().value());
		}
		// forward the x-forwarded-for too, unless the only init host is the local one
		if (wse.connectionProperties().propActive("x-forwarded-for") && stl.getInitHosts().size()>0) {
			boolean doNotAdd = stl.getInitHosts().size()==1 && stl.getInitHosts().get(0).getHostName().equals(STLInitHost.InitHost_local.getHostName());
			if (!doNotAdd) {
				String initHosts = null;
				for (STLInitHost host : stl.getInitHosts()) {
					if (initHosts==null) {
						initHosts = host.getHostName().trim();
					} else {
						initHosts += ", "+host.getHostName().trim();
					}
				}
				if (trace) {
					stl.trace("URLConnectionSetup setRequestProps => x-forwarded-for: " + initHosts);
				}
				conn.setRequestProperty("x-forwarded-for", initHosts);
			}
		}
		Map<String, WSEConnectProperty>  configProps = wse.connectionProperties().connectProperties();
		Iterator<Map.Entry<String, WSEConnectProperty>> itConfigProps = configProps.entrySet().iterator();
		while (itConfigProps.hasNext()) {
			Map.Entry<String, WSEConnectProperty> entry = itConfigProps.next();
			if (mapDefaultConnectProps.contains(entry.getKey())) {
				continue;
			}
			// Payload properties are skipped here, as are inactive ones; only active non-payload
			// properties become request headers.
			if (entry.getValue().active() && !entry.getValue().isPayload()) {
				String value;
				try {
					value = entry.getValue().value(inputData, stl);
				} catch (Exception e) {
					// Failures are wrapped in IOException because openConnection, which calls this
					// method, may only throw IOException.
					throw new IOException(e);
				}
				if (trace) {
					stl.trace("URLConnectionSetup setRequestProperty (config) - " + entry.getKey() + ": "+ value);
				}
				// A property that resolves to null is skipped rather than sent as an empty header.
				if (value!=null) {
					conn.setRequestProperty(entry.getKey(), value);
				}
			} else {
				if (trace) {
					stl.trace("URLConnectionSetup setRequestProperty (config - ignore because NOT active) - " + entry.getKey());
				}
			}
		}
		if (connectProps!=null) {
			Iterator<Map.Entry<String, String>> it = connectProps.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> e = it.next();
				if (trace) {
					stl.trace("URLConnectionSetup setRequestProperty (runtime) - " + e.getKey() + ": "+e.getValue());
				}
				if (e.getValue()!=null) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
		}
	}
	
	/**
	 * Stores a runtime header for the next connections opened from the URL. A repeated key
	 * overwrites the earlier value, and a null value is kept in the map but skipped when headers
	 * are applied.
	 */
	public void setRequestProp(String key, String value) {
		if (connectProps==null) {
			connectProps = new HashMap<String, String>();
		}
		connectProps.put(key, value);
	}
	
	/**
	 * Null until a connection has been opened through the URL returned by setup; after that it
	 * holds the most recent connection.
	 */
	public URLConnection usedUrlConnection() {
		return usedUrlConnection;
	}
	
}
