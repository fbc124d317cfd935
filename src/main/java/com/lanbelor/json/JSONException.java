package com.lanbelor.json;

/**
 * Parse, missing-key or value error of the JSON classes. org.json errors are handed on as this type.
 */
public class JSONException extends org.json.JSONException
{
  private static final long serialVersionUID = 1L;

  public JSONException(String message)
  {
    super(message);
  }

  public JSONException(String message, Throwable cause)
  {
    super(message, cause);
  }

  static JSONException of(org.json.JSONException e)
  {
    return e instanceof JSONException ? (JSONException) e : new JSONException(e.getMessage(), e);
  }
}
