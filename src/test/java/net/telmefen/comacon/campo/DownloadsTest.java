/*
 * Checks the Downloads plugin as the page drives it: progress starts DownloadService in the
 * foreground with a progress notification and keeps the WebView's page counted as visible; stop
 * and finish end it, and the Pause action, a service timeout or removing the task end it too.
 * Calls go through the bridge of a Robolectric MainActivity, each followed by sistema.entregar so
 * the service exists before the assertions. Events the plugin sends back under `action` are
 * gathered in acciones.
 */
package net.telmefen.comacon.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Descargas desde la página: notificación de progreso, pausa y aviso de fin. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private MainActivity actividad;
  private Bridge bridge;
  private CampoWebView web;
  private final Sistema sistema = new Sistema();
  /**
   * Every `action` event sent to the page; tests use its size to tell which stops reported back.
   */
  private final List<JSObject> acciones = new ArrayList<>();

  @Before
  public void abrir() {
    actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = actividad.getBridge();
    web = (CampoWebView) bridge.getWebView();
    bridge.addEventListener("Downloads", "action", acciones::add);
  }

  @After
  public void cerrar() {
    sistema.apagar();
  }

  /**
   * Returns the call itself, resolved or still pending, because the permission test needs to see
   * it waiting.
   */
  private PluginCall llamar(String metodo, String json) throws Exception {
    PluginCall call = bridge.callPluginMethod("Downloads", metodo, new JSObject(json));
    sistema.entregar();
    return call;
  }

  private DownloadService servicio() {
    return sistema.servicio(DownloadService.class);
  }

  private Notification progreso() {
    // Null when nothing is shown at all, so a progress notification that was removed reads as
    // null.
    return nm.getActiveNotifications().length == 0 ? null
      : shadowOf(nm).getNotification(DownloadService.NOTIFICATION_PROGRESS);
  }

  private void conPermiso() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void elProgresoPintaLaNotificacionYMantieneVivoElWebView() throws Exception {
    conPermiso();
    // Hiding the window first shows that the running download, not the window, is what later makes
    // isPageVisible true.
    web.dispatchWindowVisibilityChanged(View.GONE);
    assertFalse(web.isPageVisible());

    assertTrue(llamar("progress", "{title:'Zona norte', text:'3 de 7', percent:42}").isResolved());
    assertNotNull(servicio());
    Notification n = shadowOf(servicio()).getLastForegroundNotification();
    assertEquals("Zona norte", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("3 de 7", n.extras.getString(Notification.EXTRA_TEXT));
    // percent 42 becomes progress 42 of a maximum of 100, not indeterminate.
    assertEquals(42, n.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    // The notification's first action is the Pausar button used in the pause test.
    assertEquals("Pausar", n.actions[0].title.toString());
    assertTrue(web.isPageVisible());

    DownloadService primero = servicio();
    llamar("progress", "{title:'Zona norte', text:'4 de 7', percent:-1}");
    // A second progress call reuses the running service rather than starting another one.
    assertEquals(primero, servicio());
    n = shadowOf(servicio()).getLastForegroundNotification();
    assertEquals(DownloadService.NOTIFICATION_PROGRESS, shadowOf(servicio()).getLastForegroundNotificationId());
    assertEquals("4 de 7", n.extras.getString(Notification.EXTRA_TEXT));
    // A negative percent, here -1, turns the bar indeterminate.
    assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    llamar("progress", "{title:'Zona norte'}");
    n = shadowOf(servicio()).getLastForegroundNotification();
    // With no percent at all the bar is indeterminate as well.
    assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

    assertTrue(llamar("stop", "{}").isResolved());
    assertNull(servicio());
    assertNull(progreso());
    // Stopping also drops the visibility the download held, so the hidden page reads as not
    // visible again.
    assertFalse(web.isPageVisible());

    // Parada antes de que Android llegue a crear el servicio.
    bridge.callPluginMethod("Downloads", "progress", new JSObject("{percent:1}"));
    // progress was sent without entregar, so the service did not exist yet when stop arrived; it
    // must still never appear and the page stays hidden.
    llamar("stop", "{}");
    assertNull(servicio());
    assertFalse(web.isPageVisible());
  }

  @Test
  public void sinPermisoLaPrimeraVezLoPideYSeResuelveConLaRespuesta() throws Exception {
    PluginCall primera = llamar("progress", "{title:'Zona', percent:5}");
    // Without notification permission the first progress call stays pending and starts nothing
    // while the permission is requested.
    assertFalse(primera.isResolved());
    assertNull(servicio());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
      shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
    actividad.onRequestPermissionsResult(shadowOf(actividad).getLastRequestedPermission().requestCode,
      new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_DENIED });
    // A denial still resolves the waiting call.
    assertTrue(primera.isResolved());

    // After that answer a new progress call resolves at once and the service starts, even though
    // permission was denied.
    assertTrue(llamar("progress", "{title:'Zona', percent:6}").isResolved());
    assertNotNull(servicio());
  }

  @Test
  public void finParaElServicioYAvisaYClearDoneQuitaElAviso() throws Exception {
    conPermiso();
    llamar("progress", "{title:'Zona', percent:99}");
    assertTrue(llamar("finish", "{text:'Zona sur lista'}").isResolved());
    assertNull(servicio());
    // finish stops the service and removes the progress notification, replacing it with a separate
    // done notification.
    assertNull(progreso());
    Notification hecho = shadowOf(nm).getNotification(DownloadService.NOTIFICATION_DONE);
    assertEquals("Descarga completada", hecho.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Zona sur lista", hecho.extras.getString(Notification.EXTRA_TEXT));

    assertTrue(llamar("clearDone", "{}").isResolved());
    assertNull(shadowOf(nm).getNotification(DownloadService.NOTIFICATION_DONE));
    // finish and clearDone send no action events back to the page.
    assertTrue(acciones.isEmpty());
  }

  @Test
  public void pausarYElTiempoAgotadoAvisanALaPaginaYQuitarLaTareaNo() throws Exception {
    conPermiso();
    llamar("progress", "{title:'Zona', percent:10}");
    Notification n = shadowOf(servicio()).getLastForegroundNotification();
    // Sending the Pause action's PendingIntent stops the service and tells the page `pause`.
    n.actions[0].actionIntent.send();
    sistema.entregar();
    assertNull(servicio());
    assertEquals("pause", acciones.get(0).getString("action"));

    llamar("progress", "{title:'Zona', percent:20}");
    // A foreground-service timeout stops it as well and sends the page a second action event.
    servicio().onTimeout(1, 0);
    sistema.entregar();
    assertNull(servicio());
    assertEquals(2, acciones.size());

    llamar("progress", "{title:'Zona', percent:30}");
    // Removing the task stops the service and clears its notification but sends no event, so the
    // count stays at two.
    servicio().onTaskRemoved(new Intent());
    sistema.entregar();
    assertNull(servicio());
    assertNull(progreso());
    assertEquals(2, acciones.size());
  }
}
