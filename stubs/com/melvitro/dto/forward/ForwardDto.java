// Stand-in for com.melvitro.dto.forward.ForwardDto of the Melvitro forward queue (another maker's library that no
// package registry serves): only the members SSusiSoap calls, holding the metadata of one forward-queue entry.
package com.melvitro.dto.forward;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Metadata of a forward-queue ("FQ") entry: the sender's uid, the service configuration that forwards it, its
 * destination and free properties.
 */
public class ForwardDto implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String styUid;
  private String serviceCfgName;
  private String destination;
  private final HashMap<String, Object> props = new HashMap<String, Object>();

  public void setStyUid(String styUid)
  {
    this.styUid = styUid;
  }

  public void setServiceCfgName(String serviceCfgName)
  {
    this.serviceCfgName = serviceCfgName;
  }

  public void setDestination(String destination)
  {
    this.destination = destination;
  }

  public void setProp(String key, Object value)
  {
    this.props.put(key, value);
  }

  @Override
  public String toString()
  {
    return "ForwardDto[styUid:" + this.styUid + ", serviceCfgName:" + this.serviceCfgName + ", destination:"
        + this.destination + ", props:" + this.props + "]";
  }
}
