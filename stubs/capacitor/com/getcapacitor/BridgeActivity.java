/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor's Android library can't be had here): an
 * Activity that shows the bridge's layout and builds the Bridge from its web view and the plugins
 * registered before onCreate.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.capacitor_bridge_layout_main);
    WebView webView = findViewById(R.id.webview);
    bridge = new Bridge(this, webView, initialPlugins);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    bridge.onRequestPermissionsResult(requestCode);
  }
}
