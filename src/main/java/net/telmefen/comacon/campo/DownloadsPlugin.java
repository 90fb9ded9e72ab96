/*
 * Exposes download notifications to the web interface as the Downloads plugin. progress, finish,
 * stop and clearDone forward to DownloadService's static helpers. In the other direction,
 * dispatchAction uses the static instance to emit an action event when the service reports the
 * Pause button or a timeout. load must have run for events to reach the interface, and on Android
 * 13+ the first progress call may detour through a notification permission request.
 */
package net.telmefen.comacon.campo;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Puente `Downloads` (Capacitor): muestra y apaga la notificación del servicio de
 * descargas y pasa al interfaz las acciones de los botones de la notificación.
 */
@CapacitorPlugin(
  name = "Downloads",
  permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class DownloadsPlugin extends Plugin {

  // Set in load and read through dispatchAction; while it is null, actions from the notification
  // are silently dropped.
  private static DownloadsPlugin instance;
  // Kept per plugin instance: after one request, later progress calls go straight to the service
  // whatever the permission state.
  private boolean askedPermission = false; // pedirlo una vez nos basta

  @Override
  public void load() {
    instance = this;
    DownloadService.createChannels(getContext());
  }

  /** Manda al interfaz el evento "action" con la acción de la notificación. */
  static void dispatchAction(final String action) {
    DownloadsPlugin plugin = instance;
    if (plugin == null) return;
    JSObject payload = new JSObject();
    payload.put("action", action);
    plugin.notifyListeners("action", payload);
  }

  /**
   * Llega el progreso del interfaz: pinta la notificación (y la barra). La
   * primera vez, si hace falta, pide el permiso de notificaciones y la llamada
   * se resuelve en `afterPermission`.
   */
  @PluginMethod
  public void progress(PluginCall call) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions
    // skip the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && !askedPermission
      && getPermissionState("notifications") != PermissionState.GRANTED) {
      askedPermission = true;
      requestPermissionForAlias("notifications", call, "afterPermission");
      return; // se resuelve desde el callback
    }
    sendProgress(call);
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    sendProgress(call); // concedido o no, la descarga sigue (la notificación quizá no)
  }

  private void sendProgress(PluginCall call) {
    try {
      DownloadService.progress(
        getContext(),
        call.getString("title", ""),
        call.getString("text", ""),
        call.getInt("percent", -1)
      );
      call.resolve();
    } catch (Exception e) {
      // Any exception while starting the service rejects the call with its message instead of
      // escaping to the bridge.
      call.reject("No se ha podido mostrar el progreso: " + e.getMessage());
    }
  }

  /** El interfaz da la descarga por terminada (o a medias): apaga el servicio y avisa. */
  @PluginMethod
  public void finish(PluginCall call) {
    // The service is stopped before the finished notice is posted; the notice uses its own id, so
    // removing the foreground notification does not remove it.
    DownloadService.shutdown(getContext());
    DownloadService.notifyDone(
      getContext(),
      call.getString("title", "Descarga completada"),
      call.getString("text", "")
    );
    call.resolve();
  }

  /** Apaga el servicio sin aviso (descarga cancelada). */
  @PluginMethod
  public void stop(PluginCall call) {
    DownloadService.shutdown(getContext());
    call.resolve();
  }

  /** Quita el aviso de la última descarga terminada. */
  @PluginMethod
  public void clearDone(PluginCall call) {
    NotificationManager nm = getContext().getSystemService(NotificationManager.class);
    if (nm != null) {
      nm.cancel(DownloadService.NOTIFICATION_DONE);
    }
    call.resolve();
  }
}
