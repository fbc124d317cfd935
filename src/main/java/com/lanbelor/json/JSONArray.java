package com.lanbelor.json;

import org.json.JSONTokener;

/**
 * org.json array that parses nested values into the com.lanbelor.json types and raises {@link JSONException}
 * for bad text.
 */
public class JSONArray extends org.json.JSONArray
{
  public JSONArray()
  {
    super();
  }

  JSONArray(JSONTokener x)
  {
    super(x);
  }

  public JSONArray(String json)
  {
    super();
    try
    {
      putAll(new JSONArray(new JSONObject.Tokener(json)));
    }
    catch (org.json.JSONException e)
    {
      throw JSONException.of(e);
    }
  }
}
