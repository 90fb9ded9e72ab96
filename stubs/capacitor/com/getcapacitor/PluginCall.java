/*
 * Stand-in for Capacitor's PluginCall (Capacitor's Android library can't be had here): the options
 * that the page sent and the call's outcome, which the page's side of the Bridge reads.
 */
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  private boolean resolved;
  private JSObject result;
  private String errorMessage;

  public PluginCall(JSObject data) {
    this.data = data != null ? data : new JSObject();
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).intValue() : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    resolved = true;
    result = data;
  }

  public void reject(String message) {
    errorMessage = message;
  }

  // --- the page's side ---

  public boolean isResolved() {
    return resolved;
  }

  public JSObject getResult() {
    return result;
  }

  public boolean isRejected() {
    return errorMessage != null;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
