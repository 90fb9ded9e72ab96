/*
 * Stand-in for Capacitor's WebViewListener (Capacitor's Android library can't be had here): the
 * bridge hands its web view's events to these listeners.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {

  /** true when the listener has dealt with the dead renderer. */
  public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
    return false;
  }
}
