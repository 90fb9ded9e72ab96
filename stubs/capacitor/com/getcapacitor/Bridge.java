/*
 * Stand-in for Capacitor's Bridge (Capacitor's Android library can't be had here). It creates the
 * registered plugins, hands the web view's renderer loss to its listeners and answers permission
 * requests. Its page's side does what the web page does through the real bridge: call a plugin's
 * method by the plugin's and the method's names, and listen to a plugin's events.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {

  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<WebViewListener> webViewListeners = new ArrayList<>();
  private final Map<String, List<Consumer<JSObject>>> eventListeners = new HashMap<>();
  private final Map<Integer, Object[]> permissionRequests = new HashMap<>();
  private int nextRequestCode = 9000;

  public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    webView.setWebViewClient(
      new WebViewClient() {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          boolean handled = false;
          for (WebViewListener listener : new ArrayList<>(webViewListeners)) {
            handled |= listener.onRenderProcessGone(view, detail);
          }
          return handled;
        }
      }
    );
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.setBridge(this);
        plugins.put(plugin.getPluginName(), plugin);
        plugin.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("No se puede crear " + pluginClass.getName(), e);
      }
    }
  }

  public WebView getWebView() {
    return webView;
  }

  public Activity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  public Plugin getPlugin(String pluginName) {
    return plugins.get(pluginName);
  }

  public void addWebViewListener(WebViewListener listener) {
    webViewListeners.add(listener);
  }

  void triggerPluginEvent(String pluginName, String eventName, JSObject data) {
    List<Consumer<JSObject>> listeners;
    synchronized (eventListeners) {
      listeners = new ArrayList<>(eventListeners.getOrDefault(pluginName + "." + eventName, List.of()));
    }
    for (Consumer<JSObject> listener : listeners) listener.accept(data);
  }

  void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
    int requestCode = nextRequestCode++;
    permissionRequests.put(requestCode, new Object[] { plugin, call, callbackName });
    activity.requestPermissions(permissions, requestCode);
  }

  void onRequestPermissionsResult(int requestCode) {
    Object[] request = permissionRequests.remove(requestCode);
    if (request == null) return;
    Plugin plugin = (Plugin) request[0];
    try {
      Method callback = plugin.getClass().getDeclaredMethod((String) request[2], PluginCall.class);
      callback.setAccessible(true);
      callback.invoke(plugin, request[1]);
    } catch (ReflectiveOperationException e) {
      ((PluginCall) request[1]).reject("Sin respuesta al permiso: " + e);
    }
  }

  // --- the page's side ---

  /** Calls a @PluginMethod as the page does; the returned call tells how it ended. */
  public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
    PluginCall call = new PluginCall(options);
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject("No hay plugin " + pluginName);
      return call;
    }
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (ReflectiveOperationException e) {
      call.reject("No se puede llamar a " + pluginName + "." + methodName + ": " + e);
    }
    return call;
  }

  /** Receives the plugin's events of that name, as the page's addListener does. */
  public void addEventListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    synchronized (eventListeners) {
      eventListeners.computeIfAbsent(pluginName + "." + eventName, k -> new ArrayList<>()).add(listener);
    }
  }
}
