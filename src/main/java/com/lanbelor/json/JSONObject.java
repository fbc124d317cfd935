package com.lanbelor.json;

import org.json.JSONTokener;

/**
 * org.json object that parses nested objects and arrays into the com.lanbelor.json types and raises
 * {@link JSONException} for bad text, missing keys and invalid values.
 */
public class JSONObject extends org.json.JSONObject
{
  public JSONObject()
  {
    super();
  }

  JSONObject(JSONTokener x)
  {
    super(x);
  }

  public JSONObject(String json)
  {
    super();
    try
    {
      org.json.JSONObject o = new JSONObject(new Tokener(json));
      for (String key : o.keySet())
      {
        super.put(key, o.opt(key));
      }
    }
    catch (org.json.JSONException e)
    {
      throw JSONException.of(e);
    }
  }

  @Override
  public JSONObject put(String key, Object value)
  {
    try
    {
      super.put(key, value);
      return this;
    }
    catch (org.json.JSONException e)
    {
      throw JSONException.of(e);
    }
  }

  /** The value of the key; a missing key raises a JSONException. */
  @Override
  public Object get(String key)
  {
    try
    {
      return super.get(key);
    }
    catch (org.json.JSONException e)
    {
      throw JSONException.of(e);
    }
  }

  /** The value of the key; a missing key gives null unless it is mandatory. */
  public Object get(String key, boolean mandatory)
  {
    return mandatory ? get(key) : opt(key);
  }

  /** The array under the key; a missing key gives null unless it is mandatory. */
  public JSONArray getJSONArray(String key, boolean mandatory)
  {
    Object o = get(key, mandatory);
    if (o != null && !(o instanceof JSONArray))
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }
    return (JSONArray) o;
  }

  /** Adds the value to the array under the key, creating the array when the key is absent. */
  @Override
  public JSONObject append(String key, Object value)
  {
    Object o = opt(key);
    if (o == null)
    {
      return put(key, new JSONArray().put(value));
    }
    if (!(o instanceof org.json.JSONArray))
    {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }
    ((org.json.JSONArray) o).put(value);
    return this;
  }

  /** Tokener whose nested objects and arrays are the com.lanbelor.json types. */
  static class Tokener extends JSONTokener
  {
    Tokener(String s)
    {
      super(s);
    }

    @Override
    public Object nextValue()
    {
      char c = nextClean();
      back();
      return c == '{' ? new JSONObject(this) : c == '[' ? new JSONArray(this) : super.nextValue();
    }
  }
}
