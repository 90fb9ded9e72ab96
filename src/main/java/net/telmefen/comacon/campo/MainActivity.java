/*
 * Hosts the Capacitor bridge. It registers the app's native plugins, shows launches that carry an
 * orion_orden extra over the lock screen, raises the WebView renderer's priority and handles a
 * dead renderer. When the renderer goes away, the view is detached and the activity either
 * restarts itself in a fresh task or, if the previous loss was under a minute ago, closes with a
 * toast. The last loss time is kept in SharedPreferences, so the check survives the restart.
 */
package net.telmefen.comacon.campo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * Actividad principal (Capacitor): registra los plugins nativos y recupera la
 * app si el proceso de renderizado del WebView se cae.
 */
public class MainActivity extends BridgeActivity {

  private static final String TAG = "CampoMain";
  /**
   * 60,000 ms: two renderer losses closer together than this count as a loop.
   */
  private static final long CRASH_LOOP_MS = 60_000L;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Los plugins se registran antes de super.onCreate
    registerPlugin(MeteoAudioPlugin.class);
    registerPlugin(DownloadsPlugin.class);
    registerPlugin(SharePlugin.class);
    registerPlugin(NoteFilesPlugin.class);
    registerPlugin(OrionPlugin.class);

    // The bridge is built here and only knows the plugins registered above, which is why they come
    // first.
    super.onCreate(savedInstanceState);

    // Abierta con una orden: se muestra sobre la pantalla de bloqueo
    if (getIntent() != null && getIntent().hasExtra("orion_orden")) {
      sobreBloqueo(true);
    }

    WebView webView = bridge.getWebView();
    if (Build.VERSION.SDK_INT >= 26) {
      // The renderer gets important priority, and it is not waived when the app is invisible, so
      // it keeps that priority in the background too.
      webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }

    bridge.addWebViewListener(
      new WebViewListener() {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          return recoverFromRendererGone(view, detail);
        }
      }
    );
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // This is the same check for an intent delivered to the already running activity, which does
    // not go through onCreate.
    if (intent != null && intent.hasExtra("orion_orden")) {
      sobreBloqueo(true);
    }
  }

  /**
   * Muestra (o deja de mostrar) la actividad sobre la pantalla de bloqueo y
   * enciende la pantalla. Antes de la API 27 se usan los flags de ventana.
   */
  @SuppressWarnings("deprecation")
  void sobreBloqueo(boolean activo) {
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(activo);
      setTurnScreenOn(activo);
    } else if (activo) {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    } else {
      getWindow().clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
  }

  /**
   * El proceso de renderizado del WebView ha muerto: se quita el WebView y se
   * reabre la app. Si ya pasó hace menos de CRASH_LOOP_MS, se cierra con un
   * aviso para no entrar en un bucle.
   */
  private boolean recoverFromRendererGone(WebView view, RenderProcessGoneDetail detail) {
    // didCrash exists only from API 26; false there means the system ended the renderer rather
    // than it crashing.
    Log.e(
      TAG,
      "El WebView se ha caído (crash=" +
        (Build.VERSION.SDK_INT >= 26 && detail.didCrash()) +
        "); se reabre la app"
    );

    SharedPreferences prefs = getSharedPreferences("campo", Context.MODE_PRIVATE);
    long ahora = System.currentTimeMillis();
    // A missing key reads as 0, so the first recorded loss always reopens the app.
    long ultima = prefs.getLong("rendererGoneAt", 0);
    // The previous time is read before this write, so the comparison below uses the earlier loss.
    prefs.edit().putLong("rendererGoneAt", ahora).apply();

    // El WebView muerto no se puede volver a usar
    ViewGroup parent = (ViewGroup) view.getParent();
    if (parent != null) {
      parent.removeView(view);
    }

    // Example: losses at t and t+40 s give 40,000 < 60,000, so the app closes with the toast; a
    // second loss at t+90 s would reopen it instead.
    if (ahora - ultima < CRASH_LOOP_MS) {
      Toast.makeText(
        this,
        "Oforce se ha cerrado por falta de memoria. Vuelve a abrirla.",
        Toast.LENGTH_LONG
      )
        .show();
      finish();
    } else {
      Intent reabrir = new Intent(this, MainActivity.class);
      // NEW_TASK with CLEAR_TASK discards the current task, so the new activity starts with a
      // fresh bridge and WebView.
      reabrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(reabrir);
      finish();
    }
    // Returning true tells the WebView the loss was handled, so the app process is not killed
    // along with the renderer.
    return true;
  }
}
