/*
 * Stand-in for Capacitor's Plugin (Capacitor's Android library can't be had here): the base of the
 * app's native plugins. The Bridge creates each one, hands itself in and calls load; events go to
 * the page's listeners through the Bridge, and permissions are asked by their alias in
 * @CapacitorPlugin.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {

  protected Bridge bridge;

  void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }

  public void load() {}

  public Context getContext() {
    return bridge.getContext();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** The name in @CapacitorPlugin, by which the page calls this plugin. */
  public String getPluginName() {
    return getClass().getAnnotation(CapacitorPlugin.class).name();
  }

  protected void notifyListeners(String eventName, JSObject data) {
    bridge.triggerPluginEvent(getPluginName(), eventName, data);
  }

  String[] permissionsForAlias(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) return p.strings();
    }
    return new String[0];
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permissionsForAlias(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.PROMPT;
      }
    }
    return PermissionState.GRANTED;
  }

  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(this, permissionsForAlias(alias), call, callbackName);
  }
}
