/*
 * Starts MainActivity under Robolectric from the package's launcher intent and checks what its
 * Capacitor bridge holds: five plugins by page name, a CampoWebView, the download notification
 * channel and Orion events reaching page listeners. A launch carrying
 * EnServicioService.EXTRA_ORDEN, at creation or through newIntent, must show the activity over the
 * lock screen and turn the screen on; a plain launch must not. A renderer crash detaches the web
 * view, relaunches the app in a cleared task and finishes quietly, while a second crash in the
 * relaunched activity only finishes it and shows a low-memory toast.
 */
package net.telmefen.comacon.campo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Arranque de la app, apertura con una orden y caída del renderizador. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Every test builds intents and reads system services from this application context.
   */
  private final Context ctx = RuntimeEnvironment.getApplication();

  /**
   * Resolving the intent the way a home-screen launcher does means the first test also checks the
   * manifest's launcher entry.
   */
  private Intent lanzador() {
    return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
  }

  /**
   * One shared crash report: didCrash is true, so the renderer is reported as crashed rather than
   * killed by the system.
   */
  private static final RenderProcessGoneDetail MUERTO = new RenderProcessGoneDetail() {
    @Override public boolean didCrash() { return true; }
    @Override public int rendererPriorityAtExit() { return 0; }
  };

  @Test
  public void arrancaConLosCincoPluginsYElWebViewDeCampo() {
    Intent lanzador = lanzador();
    assertEquals(MainActivity.class.getName(), lanzador.getComponent().getClassName());
    // setup() takes the activity through onCreate to resumed, so the bridge and its plugins
    // already exist.
    MainActivity actividad = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
    Bridge bridge = actividad.getBridge();

    assertTrue(bridge.getPlugin("MeteoAudio") instanceof MeteoAudioPlugin);
    assertTrue(bridge.getPlugin("Downloads") instanceof DownloadsPlugin);
    assertTrue(bridge.getPlugin("Share") instanceof SharePlugin);
    assertTrue(bridge.getPlugin("NoteFiles") instanceof NoteFilesPlugin);
    assertTrue(bridge.getPlugin("Orion") instanceof OrionPlugin);
    assertTrue(bridge.getWebView() instanceof CampoWebView);
    // Cargados: Downloads ha creado sus canales y Orion manda sus eventos a la página.
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // The channel only exists if Downloads' load ran while the activity was created.
    assertNotNull(nm.getNotificationChannel(DownloadService.CHANNEL_PROGRESS));
    List<JSObject> ordenes = new ArrayList<>();
    // The listener is added after launch; events are delivered synchronously, so the list holds
    // them in send order.
    bridge.addEventListener("Orion", "orden", ordenes::add);
    OrionPlugin.avisarOrden("o1");
    OrionPlugin.avisarOrden(null);
    assertEquals("o1", ordenes.get(0).optString("id"));
    // A null id yields an event without an "id" key, not one with a null value.
    assertFalse(ordenes.get(1).has("id"));
  }

  @Test
  public void conUnaOrdenSeMuestraSobreElBloqueo() {
    ShadowActivity sinOrden = shadowOf(Robolectric.buildActivity(MainActivity.class, lanzador()).setup().get());
    assertFalse(sinOrden.getShowWhenLocked());
    assertFalse(sinOrden.getTurnScreenOn());

    Intent conOrden = lanzador().putExtra(EnServicioService.EXTRA_ORDEN, "o1");
    ShadowActivity abierta = shadowOf(Robolectric.buildActivity(MainActivity.class, conOrden).setup().get());
    assertTrue(abierta.getShowWhenLocked());
    assertTrue(abierta.getTurnScreenOn());

    // Here the order reaches an activity that is already running, so the onNewIntent path must set
    // both flags as well.
    ActivityController<MainActivity> reabierta = Robolectric.buildActivity(MainActivity.class, lanzador()).setup();
    reabierta.newIntent(new Intent(ctx, MainActivity.class).putExtra(EnServicioService.EXTRA_ORDEN, "o2"));
    assertTrue(shadowOf(reabierta.get()).getShowWhenLocked());
    assertTrue(shadowOf(reabierta.get()).getTurnScreenOn());
  }

  @Test
  public void elRenderizadorCaidoReabreLaAppYDosVecesSeguidasLaCierra() {
    MainActivity primera = Robolectric.buildActivity(MainActivity.class, lanzador()).setup().get();
    WebView web = primera.getBridge().getWebView();
    assertNotNull(web.getParent());

    // Calling the client directly simulates renderer loss; true tells WebView the loss was
    // handled.
    assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, MUERTO));
    assertNull(web.getParent());
    Intent reabrir = shadowOf(primera).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), reabrir.getComponent().getClassName());
    // The flags must be exactly these two, so the relaunch replaces the whole task.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, reabrir.getFlags());
    assertTrue(primera.isFinishing());
    assertNull(ShadowToast.getLatestToast());

    // Built from the captured relaunch intent, just as Android would start it, so this crash
    // counts as the second in a row.
    MainActivity segunda = Robolectric.buildActivity(MainActivity.class, reabrir).setup().get();
    WebView web2 = segunda.getBridge().getWebView();
    assertTrue(shadowOf(web2).getWebViewClient().onRenderProcessGone(web2, MUERTO));
    assertNull(shadowOf(segunda).getNextStartedActivity());
    assertTrue(segunda.isFinishing());
    assertTrue(ShadowToast.getTextOfLatestToast().contains("falta de memoria"));
  }
}
