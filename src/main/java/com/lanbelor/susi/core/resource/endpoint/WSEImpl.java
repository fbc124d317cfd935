package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.WSEConnectProperties;
import com.lanbelor.config.interfaces.WSEConnectProperty;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.susi.core.SusiCfgObject;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web-service endpoint, configured or built from a URL. Attributes: url, probe, proxyHost,
 * proxyPort, proxyType (a java.net.Proxy.Type name), connectTimeout and readTimeout (ms, &lt;= 0 keeps
 * the JDK default), sslConfig (key of the SSLConfig object, looked up hierarchically). Its
 * WSEConnectProperty children are the connect properties.
 */
public class WSEImpl extends SusiCfgObject implements WSE, WSEConnectProperties
{
  private static final long serialVersionUID = 1L;

  private final Map<String, WSEConnectProperty> props = new LinkedHashMap<String, WSEConnectProperty>();

  public WSEImpl()
  {
  }

  public WSEImpl(String url)
  {
    setAttribute("url", url);
  }

  @Override
  public void afterInitCS() throws CodeSystemException
  {
    super.afterInitCS();
    for (CodeObject c : getChilds())
      if (c instanceof WSEConnectProperty p)
        props.put(p.key(), p);
  }

  @Override
  public String url()
  {
    return getAttrVal("url");
  }

  @Override
  public URL URL() throws MalformedURLException
  {
    return new URL(url());
  }

  /** @return the configuration path, the url for an endpoint built from a URL */
  @Override
  public String cfgKey()
  {
    return getParent() != null ? buildCfgHierarchyInfo() : url();
  }

  @Override
  public String probe()
  {
    return getAttrVal("probe");
  }

  @Override
  public boolean isSecure()
  {
    return url().toLowerCase().startsWith("https:");
  }

  /** @return the SSLConfig named by the attribute sslConfig (for every type), null without it */
  @Override
  public SSLConfig sslConfig(SSLConfigType type) throws Exception
  {
    String key = getAttrVal("sslConfig");
    return key != null ? (SSLConfig) filter().resolveHierarchical(key) : null;
  }

  @Override
  public String proxyHost()
  {
    return getAttrVal("proxyHost");
  }

  @Override
  public int proxyPort()
  {
    return getAttrValInt("proxyPort", -1);
  }

  @Override
  public Proxy.Type proxyType()
  {
    String t = getAttrVal("proxyType");
    return t != null ? Proxy.Type.valueOf(t) : null;
  }

  @Override
  public int connecTimeout()
  {
    return getAttrValInt("connectTimeout", -1);
  }

  @Override
  public int readTimeout()
  {
    return getAttrValInt("readTimeout", -1);
  }

  @Override
  public WSEConnectProperties connectionProperties()
  {
    return this;
  }

  /** @return false only when a property of that key is configured inactive */
  @Override
  public boolean propActive(String name)
  {
    WSEConnectProperty p = props.get(name);
    return p == null || p.active();
  }

  @Override
  public Map<String, WSEConnectProperty> connectProperties()
  {
    return props;
  }
}
