/*
 * Wraps the Capacitor web view so that, while keep-alive is on, the engine is told the window is
 * visible whatever the system reports. setKeepAlive reaches the most recently created instance
 * through a static field.
 */
package net.telmefen.comacon.campo;

import android.content.Context;
import android.util.AttributeSet;

import com.getcapacitor.CapacitorWebView;

/**
 * CapacitorWebView that, while keepAlive is set, reports itself as visible
 * to the engine whatever the real window visibility is, so the page keeps
 * running in the background.
 */
public class CampoWebView extends CapacitorWebView {

    private static CampoWebView current;
    /**
     * Written by setKeepAlive and read in the visibility callbacks; volatile so the view's thread
     * sees the latest value.
     */
    private static volatile boolean keepAlive;

    /** Last window visibility actually reported by the system. */
    private int realVisibility = VISIBLE;

    public CampoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        current = this;
    }

    /** true = always report the window as visible. */
    static void setKeepAlive(boolean on) {
        keepAlive = on;
        CampoWebView v = current;
        // Posted to the view's thread to re-tell the engine now, using the stored real visibility
        // when keep-alive is turned off.
        if (v != null) v.post(v::applyVisibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        realVisibility = visibility;
        super.onWindowVisibilityChanged(keepAlive ? VISIBLE : visibility);
    }

    private void applyVisibility() {
        super.onWindowVisibilityChanged(keepAlive ? VISIBLE : realVisibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Don't keep a static reference to a detached view.
        if (current == this) current = null;
        super.onDetachedFromWindow();
    }
}
