/*
 * Runs EnServicioService against a local ServidorCecovi through the Orion plugin of a Robolectric
 * MainActivity: going on and off duty, token renewal, loss of access, filtering and batching of
 * positions, ringing and re-alerting orders by priority, and the polling rate under SOS or push.
 * Each test sets up emergency inc-1 with member m1 before the activity, calls plugin methods
 * through llamar, which lets sistema deliver queued work, and lets time pass with sistema.avanzar
 * so polls and timers fire. Assertions read the server's request log, the stored session,
 * notification 2102, the wake lock and the `orden` events.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.telmefen.comacon.cecovi.ServidorCecovi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

/** De servicio contra el servidor de prueba: sondeo, sesión, posiciones y órdenes. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.telmefen.comacon.campo")
public class EnServicioTest {

  private static final String SLUG = "inc-1";
  /**
   * Start of every poll request as the server logs it, method, path and then the Bearer token;
   * sondeos counts the entries with this prefix.
   */
  private static final String ESTADO = "GET /api/v1/orion/inc-1/estado";

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final Sistema sistema = new Sistema();
  /**
   * Synchronized because `orden` events can arrive on another thread than the test's, as the
   * wake-lock test shows; avisos copies the list before iterating for the same reason.
   */
  private final List<JSObject> ordenes = Collections.synchronizedList(new ArrayList<>());
  private ServidorCecovi servidor;
  private Bridge bridge;

  @Before
  public void abrir() throws Exception {
    servidor = new ServidorCecovi();
    servidor.emergencia(SLUG);
    servidor.miembro(SLUG, "m1", "campo-1", "orion-1");
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    bridge.addEventListener("Orion", "orden", ordenes::add);
  }

  @After
  public void cerrar() {
    sistema.apagar();
    servidor.parar();
  }

  private JSObject sesion() throws Exception {
    // cecovi is added apart from the literal because the server's URL is only known once it runs.
    return new JSObject("{slug:'inc-1', tokenCampo:'campo-1', tokenOrion:'orion-1',"
      + " nombre:'Incendio de Valdemoro', modoAviso:'voz', simulacro:false, push:false}")
      .put("cecovi", servidor.url());
  }

  private PluginCall llamar(String metodo, JSObject opciones) {
    PluginCall call = bridge.callPluginMethod("Orion", metodo, opciones);
    sistema.entregar();
    return call;
  }

  private EnServicioService servicio() {
    return sistema.servicio(EnServicioService.class);
  }

  private int sondeos() {
    int n = 0;
    for (String p : servidor.peticiones()) if (p.startsWith(ESTADO)) n++;
    return n;
  }

  private Notification aviso() {
    // Notification 2102 is the one the service shows for orders and for leaving duty or losing the
    // session; null when it is not shown.
    return shadowOf(nm).getNotification(2102);
  }

  private static String titulo(Notification n) {
    return n.extras.getString(Notification.EXTRA_TITLE);
  }

  @Test
  public void arrancarGuardaLaSesionYSondeaEnPrimerPlano() throws Exception {
    assertTrue(llamar("arrancar", sesion()).isResolved());
    assertEquals("orion-1", OrionAlmacen.leer(app).getString("tokenOrion"));
    assertEquals(servidor.url(), OrionAlmacen.leer(app).getString("cecovi"));
    Notification n = shadowOf(servicio()).getLastForegroundNotification();
    // The foreground notification's title joins "En servicio" and the session's nombre.
    assertEquals("En servicio · Incendio de Valdemoro", titulo(n));
    assertEquals("Fuera de servicio", n.actions[0].title.toString());
    // The first request is a poll carrying tokenOrion as Bearer; after 10 s a second poll has been
    // made.
    assertEquals(ESTADO + " Bearer orion-1", servidor.peticiones().get(0));
    sistema.avanzar(10000);
    assertEquals(2, sondeos());
  }

  private void conUbicacion() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private LocationManager lm() {
    return app.getSystemService(LocationManager.class);
  }

  private boolean wakeLockCogido() {
    return ShadowPowerManager.getLatestWakeLock().isHeld();
  }

  private void emitir(String id, String prioridad, String tipo) throws Exception {
    servidor.emitir(SLUG, new JSONObject().put("id", id).put("prioridad", prioridad)
      .put("tipo", tipo).put("titulo", "Orden " + id));
  }

  private void quedaParado() {
    assertNull(servicio());
    // estaVivo must also be false, not just the service gone from sistema.
    assertFalse(EnServicioService.estaVivo());
    assertTrue(shadowOf(lm()).getRequestLocationUpdateListeners().isEmpty());
    assertFalse(wakeLockCogido());
    assertNull(aviso());
  }

  @Test
  public void pararYElBotonFueraDeServicioParanElServicio() throws Exception {
    conUbicacion();
    emitir("o1", "normal", "mensaje");
    llamar("arrancar", sesion());
    // With location permission the service asks for location updates and holds a wake lock while
    // on duty.
    assertFalse(shadowOf(lm()).getRequestLocationUpdateListeners().isEmpty());
    assertTrue(wakeLockCogido());
    assertNotNull(aviso());
    assertTrue(llamar("parar", new JSObject()).isResolved());
    quedaParado();
    // parar also forgets the stored session.
    assertNull(OrionAlmacen.leer(app));

    llamar("arrancar", sesion());
    assertNotNull(aviso());
    // The foreground notification's first action is the Fuera de servicio button; sending it must
    // leave the same stopped state as parar.
    shadowOf(servicio()).getLastForegroundNotification().actions[0].actionIntent.send();
    sistema.entregar();
    quedaParado();
  }

  @Test
  public void elTokenCaducadoSeRenuevaUnaVezYSiNoSeAvisa() throws Exception {
    llamar("arrancar", sesion());
    servidor.caducar("orion-1");
    sistema.avanzar(10000);
    String nuevo = OrionAlmacen.leer(app).getString("tokenOrion");
    assertFalse("orion-1".equals(nuevo));
    List<String> p = servidor.peticiones();
    assertEquals(ESTADO + " Bearer orion-1", p.get(1));
    assertEquals("POST /api/v1/orion/sesion-campo", p.get(2));
    // With orion-1 expired the next poll fails, the service posts to sesion-campo for a new token,
    // stores it in the session and repeats the poll with it, all in one cycle and with no
    // notification.
    assertEquals(ESTADO + " Bearer " + nuevo, p.get(3));
    assertNull(aviso());

    servidor.caducar(nuevo);
    servidor.revocar("campo-1");
    sistema.avanzar(10000);
    assertEquals("Tu sesión ha caducado.", aviso().extras.getString(Notification.EXTRA_TEXT));
    // With the new token expired and campo-1 revoked, renewal fails: the user is told the session
    // expired, yet the stored token is kept unchanged.
    assertEquals(nuevo, OrionAlmacen.leer(app).getString("tokenOrion"));
    int antes = servidor.peticiones().size();
    sistema.avanzar(10000);
    assertEquals(ESTADO + " Bearer " + nuevo, servidor.peticiones().get(antes));
    // The service keeps polling with the same token instead of stopping.
    assertNotNull(servicio());
  }

  @Test
  public void pararConUnCicloEnCursoSueltaElWakeLock() throws Exception {
    llamar("arrancar", sesion());
    EnServicioService s = servicio();
    CountDownLatch enCiclo = new CountDownLatch(1);
    CountDownLatch parado = new CountDownLatch(1);
    Thread[] hilo = new Thread[1];
    // The listener blocks the cycle while it announces o1, so the test can end duty mid-cycle; it
    // keeps that thread to join it afterwards.
    bridge.addEventListener("Orion", "orden", o -> {
      hilo[0] = Thread.currentThread();
      enCiclo.countDown();
      try {
        parado.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    });
    emitir("o1", "normal", "mensaje");
    bridge.callPluginMethod("Orion", "sondear", new JSObject());
    // sondear queued a start command; the test runs it by hand with startId 99 so that a cycle
    // starts and reaches the blocking listener.
    s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 99);
    assertTrue(enCiclo.await(5, TimeUnit.SECONDS));
    s.onDestroy(); // fuera de servicio mientras el ciclo avisa de la orden
    parado.countDown();
    hilo[0].join(5000);
    // Once the blocked cycle finishes after onDestroy, the wake lock must not be left held.
    assertFalse(wakeLockCogido());
  }

  @Test
  public void sinAccesoOFueraDeServicioSeTermina() throws Exception {
    servidor.emergencia("inc-2");
    servidor.fueraDeServicio(SLUG, "m1");
    String dejado = "Has dejado de estar de servicio en Incendio de Valdemoro.";
    // Three ways to lose access: an unknown emergency, an emergency where m1 is no member, and m1
    // marked off duty in inc-1; only the last gets its own text.
    String[][] casos = {
      { "desconocida", dejado }, // 404
      { "inc-2", dejado },       // 403: no es miembro
      { SLUG, "Has salido de servicio en Incendio de Valdemoro." },
    };
    for (String[] caso : casos) {
      // Each case starts duty anew; the service must end with a Fuera de servicio notification,
      // the stored session gone, a last `orden` event without id so nothing rings, and no service.
      llamar("arrancar", sesion().put("slug", caso[0]));
      assertEquals(caso[0], "Fuera de servicio", titulo(aviso()));
      assertEquals(caso[1], aviso().extras.getString(Notification.EXTRA_TEXT));
      assertNull(OrionAlmacen.leer(app));
      assertFalse(ordenes.get(ordenes.size() - 1).has("id"));
      assertNull(servicio());
    }
  }

  private long t0;

  /** Pasa dt ms y llega un fijo de posición de ese proveedor. */
  private void fijo(String proveedor, long dt, double norteM, float precision) {
    sistema.avanzar(dt);
    Location l = new Location(proveedor);
    // Turns norteM metres north into degrees of latitude, so successive fixes lie that many metres
    // apart along a meridian.
    l.setLatitude(40.0 + norteM / 111195.0);
    l.setLongitude(-3.7);
    // Wall time is t0 plus elapsed time, so the first fix, taken just after t0 is set, is stamped
    // 1_700_000_000_000 ms.
    l.setTime(t0 + SystemClock.elapsedRealtime());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    l.setAccuracy(precision);
    shadowOf(lm()).simulateLocation(l);
    sistema.entregar();
  }

  @Test
  public void lasPosicionesSeFiltranYLleganEnLotesAunqueFalleLaRed() throws Exception {
    conUbicacion();
    // Position uploads fail with 503 at first, so kept fixes pile up in the service.
    servidor.fallar("posiciones", 503);
    llamar("arrancar", sesion());
    t0 = 1_700_000_000_000L - SystemClock.elapsedRealtime();
    fijo("gps", 0, 0, 8);            // A: la primera se anota
    fijo("network", 30000, 100, 40); // peor que un GPS de hace 30 s: fuera
    fijo("network", 40000, 200, 40); // C: el GPS tiene ya 70 s
    fijo("gps", 10000, 230, 8);      // D: 10 s después pero 30 m más allá
    fijo("network", 8000, 240, 5);   // 8 s y 10 m después de D: fuera
    // Kept: A at 0 s, C at 70 s, D at 80 s and all 198 loop fixes, 201 in all; the network fixes
    // at 30 s and 88 s are dropped, but the 88 s one still moves the clock, so the loop's first
    // fix lands at 103 s.
    for (int i = 1; i <= 198; i++) fijo("gps", 15000, 240 + i * 30, 8);
    assertTrue(servidor.lotes(SLUG).isEmpty());
    // An upload was attempted with the session token even though no batch was stored.
    assertTrue(servidor.peticiones().contains("POST /api/v1/orion/inc-1/posiciones Bearer orion-1"));
    servidor.parar();
    sistema.avanzar(10000);
    servidor.arrancar();
    servidor.fallar("posiciones", 0);
    // The server is down for 10 s, then back accepting uploads, and within the next 10 s the
    // stored fixes arrive.
    sistema.avanzar(10000);

    List<JSONArray> lotes = servidor.lotes(SLUG);
    assertEquals(2, lotes.size());
    assertEquals(200, lotes.get(0).length());
    // The 201 kept fixes come as one batch of 200 and one of 1, oldest first.
    assertEquals(1, lotes.get(1).length());
    JSONObject a = lotes.get(0).getJSONObject(0);
    assertEquals(40.0, a.getDouble("lat"), 1e-9);
    assertEquals(8.0, a.getDouble("precisionM"), 1e-6);
    // medidaEn is the fix's wall time as UTC ISO-8601 with milliseconds.
    assertEquals("2023-11-14T22:13:20.000Z", a.getString("medidaEn"));
    assertEquals(70000, medida(lotes.get(0).getJSONObject(1)) - medida(a));
    assertEquals(80000, medida(lotes.get(0).getJSONObject(2)) - medida(a));
    // Following the trace above: C is 70 s, D 80 s and the first loop fix 103 s after A.
    assertEquals(103000, medida(lotes.get(0).getJSONObject(3)) - medida(a));
  }

  private static long medida(JSONObject p) throws Exception {
    return java.time.Instant.parse(p.getString("medidaEn")).toEpochMilli();
  }

  private int avisos(String id) {
    int n = 0;
    for (JSObject o : new ArrayList<>(ordenes)) if (id.equals(o.optString("id", null))) n++;
    return n;
  }

  /**
   * Counts tones of this type played since the test began, so counts only grow.
   */
  private int pitidos(int tono) {
    int n = 0;
    for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) if (t.type() == tono) n++;
    return n;
  }

  @Test
  public void suenaLaOrdenMasPrioritariaYSeReavisaSegunSuPrioridad() throws Exception {
    emitir("o-normal", "normal", "mensaje");
    emitir("o-info", "informativa", "mapa");
    emitir("o-crit", "critica", "replegarse");
    // simulacro true makes every order title start with SIMULACRO.
    llamar("arrancar", sesion().put("simulacro", true));
    AlarmaOrden alarma = AlarmaOrden.de(app);
    // Of three pending orders the critical one rings first, as a full-screen notification on
    // CANAL_CRITICA.
    assertEquals("o-crit", alarma.sonando());
    assertTrue(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
    Notification n = aviso();
    assertEquals(EnServicioService.CANAL_CRITICA, n.getChannelId());
    assertNotNull(n.fullScreenIntent);
    assertEquals("SIMULACRO · SEGURIDAD · CRÍTICA", titulo(n));
    assertEquals(1, avisos("o-crit"));
    sistema.avanzar(6 * 60000);
    assertEquals(1, avisos("o-crit")); // la crítica no se reavisa

    // La crítica sale de la lista: calla, y suena la alta recién llegada (tres pitidos).
    servidor.retirar(SLUG, "o-crit");
    emitir("o-alta", "alta", "ir_a");
    // Once the next poll no longer lists the critical order, its player stops and the newly
    // emitted high order rings on CANAL_ORDEN.
    sistema.avanzar(10000);
    assertFalse(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
    assertEquals("o-alta", alarma.sonando());
    assertEquals(EnServicioService.CANAL_ORDEN, aviso().getChannelId());
    assertEquals("SIMULACRO · MOVIMIENTO · URGENTE", titulo(aviso()));
    sistema.avanzar(110000);
    assertEquals(1, avisos("o-alta"));
    // Each alert of a high order plays three tones of type 93.
    assertEquals(3, pitidos(93));
    sistema.avanzar(10000); // 2 min
    assertEquals(2, avisos("o-alta"));
    sistema.avanzar(3 * 60000); // 5 min
    assertEquals(3, avisos("o-alta"));
    sistema.avanzar(10 * 60000);
    assertEquals(3, avisos("o-alta"));
    // The high order alerted at start and again at 2 and 5 min, three tones each, 9 in all, and
    // then no more.
    assertEquals(9, pitidos(93));

    // Luego la normal: un pitido, y otro a los 5 min.
    servidor.retirar(SLUG, "o-alta");
    sistema.avanzar(10000);
    assertEquals("o-normal", alarma.sonando());
    // A normal order starts with one tone, the tenth of type 93.
    assertEquals(10, pitidos(93));
    sistema.avanzar(4 * 60000);
    assertEquals(1, avisos("o-normal"));
    sistema.avanzar(60000);
    assertEquals(2, avisos("o-normal"));
    assertEquals(11, pitidos(93));
    servidor.reenviar(SLUG, "o-normal"); // reenviada: es un aviso nuevo
    sistema.avanzar(10000);
    // A resent order counts as new and is announced again right away.
    assertEquals(3, avisos("o-normal"));

    // La informativa: tono suave y aviso que no se queda fijo ni ocupa la pantalla.
    servidor.cambiar(SLUG, "o-normal", "estado", "cumplida");
    sistema.avanzar(10000);
    assertEquals("o-info", alarma.sonando());
    assertEquals(1, pitidos(android.media.ToneGenerator.TONE_PROP_ACK));
    assertNull(aviso().fullScreenIntent);
    // The informative order's notification is neither full-screen nor ongoing.
    assertEquals(0, aviso().flags & Notification.FLAG_ONGOING_EVENT);

    servidor.retirar(SLUG, "o-info");
    sistema.avanzar(10000);
    assertNull(alarma.sonando());
    // With no pending orders nothing rings and notification 2102 is removed.
    assertNull(aviso());
  }

  private long intervaloUbicacion() {
    // Interval of the first GPS location request the service made.
    return shadowOf(lm()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
  }

  @Test
  public void conSosSeSondeaCada5sYConPushCada60sSinWakeLock() throws Exception {
    conUbicacion();
    // push in the session alone changes nothing while the server reports push off: polls stay
    // every 10 s with the wake lock held and location every 15 s.
    llamar("arrancar", sesion().put("push", true));
    assertTrue(wakeLockCogido());
    sistema.avanzar(10000);
    assertEquals(2, sondeos());
    assertEquals(15000, intervaloUbicacion());

    servidor.alerta(SLUG, "m1"); // alerta propia, sin miSos: SOS
    sistema.avanzar(10000);
    // An alert of the member's own counts as SOS: location updates go to every 5 s and polls
    // follow, four by the next 5 s.
    assertEquals(5000, intervaloUbicacion());
    sistema.avanzar(5000);
    assertEquals(4, sondeos());

    servidor.sos(SLUG, "m1", "cerrado"); // miSos manda aunque siga la alerta
    sistema.avanzar(5000);
    // A closed miSos overrides the alert still listed, so location goes back to 15 s.
    assertEquals(15000, intervaloUbicacion());
    servidor.push(SLUG, true);
    sistema.avanzar(10000);
    assertEquals(6, sondeos());
    assertFalse(wakeLockCogido());
    sistema.avanzar(50000);
    assertEquals(6, sondeos());
    sistema.avanzar(10000);
    // With push on at the server, polling drops to every 60 s and the wake lock is released: six
    // polls, none in the next 50 s, the seventh 10 s after that.
    assertEquals(7, sondeos());

    servidor.sos(SLUG, "m1", "enviado");
    sistema.avanzar(60000);
    assertTrue(wakeLockCogido());
    sistema.avanzar(5000);
    // An active SOS brings back 5 s polling and the wake lock: the 60 s poll is the eighth, and 5
    // s later comes the ninth.
    assertEquals(9, sondeos());
  }

  @Test
  public void sondearAdelantaElSondeoSoloConSesion() throws Exception {
    assertTrue(llamar("sondear", new JSObject()).isResolved());
    assertNull(servicio());
    // Without a stored session sondear still resolves but starts no service and makes no poll.
    assertEquals(0, sondeos());

    servidor.push(SLUG, true);
    llamar("arrancar", sesion().put("push", true));
    assertEquals(1, sondeos());
    llamar("sondear", new JSObject());
    assertEquals(2, sondeos());
    sistema.avanzar(50000);
    // With push on both sides arrancar polls once, sondear adds one immediate poll, and the 60 s
    // rhythm makes none in the next 50 s.
    assertEquals(2, sondeos());
  }
}
