/*
 * Wraps a JSON object as log content whose bytes are the object's string form, encoded as UTF-8
 * when first requested.
 */
package com.lanbelor.translog.log.obj;

import com.lanbelor.json.JSONObject;
import com.lanbelor.translog.log.msg.STL;

import java.nio.charset.StandardCharsets;

/**
 * A JSON object.
 */
public class STLContentJSON extends STLContent<JSONObject>
{
  public STLContentJSON(JSONObject json, String description)
  {
    super(json, description);
  }

  @Override
  protected byte[] toBytes(STL stl)
  {
    // String.valueOf turns a null object into the text "null" instead of throwing.
    return String.valueOf(data).getBytes(StandardCharsets.UTF_8);
  }
}
