/*
 * Stand-in for Capacitor's JSObject (Capacitor's Android library can't be had here): a JSONObject
 * whose put does not throw.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {
    super();
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // Capacitor's JSObject drops a value that JSON can't hold.
    }
    return this;
  }
}
