/*
 * Stand-in for Capacitor's CapacitorWebView (Capacitor's Android library can't be had here): the
 * WebView that the bridge's layout holds. For the page's side it keeps the window visibility that
 * the engine was last told, which the page sees as document.visibilityState.
 */
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CapacitorWebView extends WebView {

  private int pageVisibility = VISIBLE;

  public CapacitorWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    pageVisibility = visibility;
    super.onWindowVisibilityChanged(visibility);
  }

  /** The page's side: document.visibilityState is "visible". */
  public boolean isPageVisible() {
    return pageVisibility == VISIBLE;
  }
}
