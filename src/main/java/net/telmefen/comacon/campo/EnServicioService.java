/*
 * Runs as a foreground service that polls the server's /estado endpoint, keeps a queue of device
 * positions and uploads it in batches, and sounds and notifies the highest-priority order not yet
 * confirmed. All work that touches config, posiciones, avisadas and ultima runs on the looper of
 * hilo: the poll cycle through handler, and location fixes because they are delivered on that
 * looper and then posted to handler. For this reason that shared state needs no locks.
 * onStartCommand must load config from OrionAlmacen before the first cycle is posted. Each poll
 * sets sos and conPush, which then choose the poll interval, the location rate and whether the
 * wake lock is held.
 */
package net.telmefen.comacon.campo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servicio en primer plano que opera con la aplicación cerrada: sondea el
 * estado, anota y envía la posición y avisa de las órdenes.
 *
 * Si el miembro deja de estar de servicio, el servicio se para y lo notifica.
 */
public class EnServicioService extends Service {

  /**
   * Channel ids used by crearCanales and the notification builders. Only CANAL_CRITICA is created
   * with Do Not Disturb bypass. EXTRA_ORDEN carries the order id in the intent that opens
   * MainActivity.
   */
  static final String CANAL_SERVICIO = "orion-servicio";
  static final String CANAL_ORDEN = "orion-orden";
  static final String CANAL_CRITICA = "orden_critica";
  static final String EXTRA_ORDEN = "orion_orden";

  /**
   * Order notifications and simple notices share NOTIF_ORDEN, so each one posted replaces the
   * previous one. NOTIF_SERVICIO is the ongoing foreground notification.
   */
  private static final int NOTIF_SERVICIO = 2101;
  private static final int NOTIF_ORDEN = 2102;
  private static final String TAG = "EnServicio";

  /** Cadencia del sondeo sin push ni SOS. */
  private static final long SONDEO_MS = 10000;
  /** Cadencia del sondeo cuando hay push y no hay SOS. */
  private static final long SONDEO_PUSH_MS = 60000;
  /** Cadencia del sondeo y de la posición mientras hay SOS abierto. */
  private static final long SOS_MS = 5000;
  /** Intervalo de la posición en régimen normal. */
  private static final long POSICION_MS = 15000;
  /** Desplazamiento mínimo para anotar una posición de más. */
  private static final float POSICION_M = 25;
  /** Tope de posiciones en cartera por si la red no vuelve (~20 h a 15 s). */
  private static final int COLA_MAX = 5000;
  /** Tamaño máximo de lote por petición. */
  private static final int LOTE_MAX = 200;

  /**
   * Actions handled at the top of onStartCommand. PARAR stops the service, and SONDEAR brings the
   * next cycle forward when the service is already live.
   */
  private static final String ACCION_PARAR = "net.telmefen.comacon.campo.orion.PARAR";
  private static final String ACCION_SONDEAR =
      "net.telmefen.comacon.campo.orion.SONDEAR";

  /** El servicio está en marcha. */
  private static volatile boolean vivo = false;

  /**
   * Bound to hilo's looper, so every cycle, retry and location note runs one after another on a
   * single background thread.
   */
  private Handler handler;
  private HandlerThread hilo;
  /**
   * Set to non-reference-counted in onCreate, so a single release frees it no matter how many
   * times acquire was called.
   */
  private PowerManager.WakeLock wakeLock;
  private LocationManager lm;
  /**
   * Replaced on every full start. renovar updates tokenOrion here in place, so later calls to
   * pedir send the new token.
   */
  private JSONObject config; //  {cecovi, slug, tokenCampo, tokenOrion, nombre, modoAviso, simulacro, push}
  /**
   * Positions waiting to be sent, oldest first, capped at COLA_MAX. Filled by anotar and drained
   * from the head by enviarPosiciones.
   */
  private final List<JSONObject> posiciones = new ArrayList<>();
  private final Map<String, long[]> avisadas = new HashMap<>(); // clave orden -> {primer aviso, reavisos emitidos}
  /**
   * Written only by sondear and revisarSos. Read by ciclo, anotar and the cadence helpers to pick
   * intervals.
   */
  private volatile boolean sos = false;
  private volatile boolean conPush = false;
  /**
   * Time of the last batch the server accepted. Its start value of 0 makes the first cycle with
   * queued positions send them at once.
   */
  private long ultimoEnvio = 0;
  /**
   * Last accepted fix. anotar uses it to filter new fixes, and avisar passes it to TextoOrden.voz.
   */
  private Location ultima;
  /**
   * NOTIF_ORDEN shows an order (not a notice such as "Fuera de servicio"), so onDestroy removes it.
   */
  private volatile boolean ordenNotificada = false;

  // --- ciclo de vida --------------------------------------------------------

  // Volátil porque se lee desde otros hilos.
  static boolean estaVivo() {
    return vivo;
  }

  /** Arranca el servicio. */
  static void arrancar(Context ctx) {
    // On API 26 and later, startForegroundService requires the service to call startForeground
    // soon. onStartCommand does so unless config is missing, in which case it stops itself.
    Intent i = new Intent(ctx, EnServicioService.class);
    if (Build.VERSION.SDK_INT >= 26) {
      ctx.startForegroundService(i);
    } else {
      ctx.startService(i);
    }
  }

  /**
   * Despierta al servicio para que sondee ya. Lo usa el push de nueva orden.
   */
  static void sondearYa(Context ctx) {
    // Sin sesión no hay a dónde pedir nada: el push se olvida y punto.
    if (OrionAlmacen.leer(ctx) == null) return;
    // A SONDEAR intent that reaches a service that is not live falls through to the full start
    // path, because the early branch in onStartCommand checks vivo.
    Intent i = new Intent(ctx, EnServicioService.class).setAction(ACCION_SONDEAR);
    try {
      // If the service is not running on API 26 or later, it must be started as a foreground
      // service. If it is already live, startService only delivers the intent.
      if (Build.VERSION.SDK_INT >= 26 && !EnServicioService.estaVivo()) {
        ctx.startForegroundService(i);
      } else {
        ctx.startService(i);
      }
    } catch (RuntimeException e) {
      // El sistema puede negar el arranque: el push se olvida.
      Log.w(TAG, "No se ha podido despertar el servicio con el push", e);
    }
  }

  /** Para el servicio y con él la posición (botón "Fuera de servicio"). */
  static void parar(Context ctx) {
    ctx.stopService(new Intent(ctx, EnServicioService.class));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Channels must exist before startForeground posts the notification on API 26 and later.
    crearCanales(this);
    hilo = new HandlerThread("orion-servicio");
    hilo.start();
    handler = new Handler(hilo.getLooper());
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = pm.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK, "OffGrid:orion");
    // ciclo and onDestroy release it with a single call even after several acquires.
    wakeLock.setReferenceCounted(false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int id) {
    // Handled before config is read, so a stop works even without a stored session.
    if (intent != null && ACCION_PARAR.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Con el servicio ya vivo, un sondeo pedido solo adelanta el ciclo.
    if (vivo && intent != null && ACCION_SONDEAR.equals(intent.getAction())) {
      // Removing pending callbacks drops the scheduled cycle, so two cycle chains never run at
      // once. The 30 s timeout keeps the CPU awake for this forced cycle even when push mode
      // released the lock.
      handler.removeCallbacksAndMessages(null);
      wakeLock.acquire(30000);
      handler.post(this::ciclo);
      return START_STICKY;
    }
    // Reached on first start, on a START_STICKY restart with a null intent, and on a SONDEAR that
    // arrives while vivo is false.
    config = OrionAlmacen.leer(this);
    if (config == null) {
      // Sin configuración el servicio no sirve para nada: no se queda vivo.
      stopSelf();
      return START_NOT_STICKY;
    }
    Notification notificacion = notificacionServicio();
    if (Build.VERSION.SDK_INT >= 29) {
      // From API 29, a service that uses location in the foreground must declare the location type
      // when it starts.
      startForeground(NOTIF_SERVICIO, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIF_SERVICIO, notificacion);
    }
    vivo = true;
    // Acquired with no timeout. ciclo releases it each round when push is active and there is no
    // SOS.
    wakeLock.acquire(); // por la vida del episodio
    empezarUbicacion();
    // Clearing the queue first means a repeated start restarts the cycle once instead of adding a
    // second chain.
    handler.removeCallbacksAndMessages(null);
    handler.post(this::ciclo);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // vivo is cleared first, so a cycle that is still running does not post another one after
    // teardown.
    vivo = false;
    if (lm != null) lm.removeUpdates(escucha);
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (hilo != null) hilo.quitSafely();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    AlarmaOrden.de(this).parar(null);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The order notification is ongoing, so it is removed explicitly here. A notice that replaced it
    // stays, so the reason for stopping is still shown.
    if (ordenNotificada) nm.cancel(NOTIF_ORDEN);
    super.onDestroy();
  }

  // --- el ciclo -------------------------------------------------------------

  private void ciclo() {
    // Any exception from polling or sending, such as a JSON parse error, is only logged. The cycle
    // is still rescheduled below.
    try {
      sondear();
      // With the normal 15 s position cadence and a 10 s poll, positions go out about every second
      // cycle: after a send at t=0, at t=10 s the gap is 10 < 15, and at t=20 s it is 20 ≥ 15. In
      // SOS both intervals are 5 s, so every cycle sends.
      if (!posiciones.isEmpty()
          && System.currentTimeMillis() - ultimoEnvio >= cadenciaPosicion()) {
        enviarPosiciones();
      }
    } catch (Exception e) {
      Log.w(TAG, "Ciclo fallido (se reintenta)", e);
    }
    // Con push y sin SOS el wake lock se suelta; en otro caso se mantiene, salvo si onDestroy ya
    // lo ha soltado.
    if (conPush && !sos) {
      if (wakeLock.isHeld()) wakeLock.release();
    } else if (vivo && !wakeLock.isHeld()) {
      wakeLock.acquire();
    }
    if (vivo) {
      // Examples of the delay: 5 s with SOS open, 60 s with push, 10 s otherwise.
      long espera = sos ? SOS_MS : (conPush ? SONDEO_PUSH_MS : SONDEO_MS);
      handler.postDelayed(this::ciclo, espera);
    }
  }

  private long cadenciaPosicion() {
    return sos ? SOS_MS : POSICION_MS;
  }

  private float cadenciaDistancia() {
    // A distance of 0 in SOS makes the location manager deliver on time alone.
    return sos ? 0f : POSICION_M;
  }

  private void sondear() throws Exception {
    // A 401 triggers one token renewal and one retry. A second 401 falls through to the
    // expired-session notice.
    Respuesta r = pedir("GET", "/estado", null);
    if (r.codigo == 401 && renovar()) r = pedir("GET", "/estado", null);
    // Checked before the 401 and 200 cases. Losing access ends the episode even when the body
    // cannot be read.
    if (r.codigo == 403 || r.codigo == 404) {
      // Sin acceso a la emergencia: se termina el servicio.
      terminar("Has dejado de estar de servicio en " +
          config.optString("nombre") + ".");
      return;
    }
    // The service stays alive and keeps polling. Because this notice uses NOTIF_ORDEN, each cycle
    // posts it again over any order notification.
    if (r.codigo == 401) {
      avisoSimple("Abre Oforce para seguir recibiendo órdenes",
          "Tu sesión ha caducado.");
      return;
    }
    // Code -1 (no network) and any other status skip this round without changing sos, conPush or
    // the order state.
    if (r.codigo != 200 || r.cuerpo == null) return;
    JSONObject e = new JSONObject(r.cuerpo);
    // Sin "yo" se sigue: solo se termina si consta fuera de servicio.
    JSONObject yo = e.optJSONObject("yo");
    // deServicio defaults to true, so a missing flag never ends the service.
    if (yo != null && !yo.optBoolean("deServicio", true)) {
      terminar("Has salido de servicio en " + config.optString("nombre") + ".");
      return;
    }
    // Push solo si lo anuncian a la vez el servidor y la configuración.
    conPush = e.optBoolean("push", false) &&
        config != null && config.optBoolean("push", false);
    // SOS is reviewed before orders, so a change of location rate takes effect in the same round.
    revisarSos(e, yo);
    revisarOrdenes(e.optJSONArray("ordenes"));
  }

  private void revisarSos(JSONObject e, JSONObject yo) {
    boolean sosAhora = sosAbierto(e, yo);
    // The location manager is set up again only when the SOS state actually changes, not on every
    // poll.
    if (sosAhora == sos) return;
    sos = sosAhora;
    Log.i(TAG, sosAhora ? "SOS abierto: posición cada 5 s"
        : "SOS cerrado: posición al ritmo normal");
    empezarUbicacion(); // reprogramar la ubicación con el nuevo ritmo
  }

  /**
   * Hay SOS propio abierto si miSos está enviado o recibido o, a falta de
   * miSos, si alguna alerta es del propio miembro.
   */
  static boolean sosAbierto(JSONObject e, JSONObject yo) {
    // When miSos is present it decides on its own. For example, miSos with estado "cerrado"
    // returns false even if some alert carries this member's id.
    JSONObject miSos = e.optJSONObject("miSos");
    if (miSos != null) {
      String s = miSos.optString("estado");
      return "enviado".equals(s) || "recibido".equals(s);
    }
    // Sin miSos se buscan las alertas de este miembro; sin yo no hay a quién mirar.
    JSONArray alertas = e.optJSONArray("alertas");
    // An empty id, whether yo is absent or has no id, always returns false.
    String miId = yo != null ? yo.optString("id") : "";
    if (alertas == null || miId.isEmpty()) return false;
    for (int i = 0; i < alertas.length(); i++) {
      JSONObject a = alertas.optJSONObject(i);
      if (a != null && miId.equals(a.optString("miembroId"))) return true;
    }
    return false;
  }

  // --- órdenes --------------------------------------------------------------

  private static final long MIN = 60000;

  /**
   * Keeps only orders in state emitida or entregada. Among the unconfirmed ones it picks a single
   * pending order: lowest peso first, then the smaller emitidaEn by string comparison.
   */
  private void revisarOrdenes(JSONArray lista) {
    if (lista == null) return;
    long ahora = System.currentTimeMillis();
    Set<String> idsVivas = new HashSet<>();
    Set<String> clavesVivas = new HashSet<>();
    JSONObject pendiente = null;
    for (int i = 0; i < lista.length(); i++) {
      JSONObject o = lista.optJSONObject(i);
      if (o == null) continue;
      String est = o.optString("estado");
      if (!"emitida".equals(est) && !"entregada".equals(est)) continue;
      // Live orders are tracked by plain id for the alarm and by clave for reminder bookkeeping,
      // so a resent order counts as a separate notice.
      idsVivas.add(o.optString("id"));
      clavesVivas.add(clave(o));
      if (!AlarmaOrden.de(this).confirmada(o.optString("id")) &&
          (pendiente == null
              || peso(o) < peso(pendiente)
              || peso(o) == peso(pendiente)
              && o.optString("emitidaEn").compareTo(pendiente.optString("emitidaEn")) < 0)) {
        pendiente = o;
      }
    }
    // Se olvidan los avisos de lo que ya no está vivo.
    avisadas.keySet().retainAll(clavesVivas);
    // Si lo que suena ya no está vivo, se para ya.
    AlarmaOrden alarma = AlarmaOrden.de(this);
    alarma.olvidarSalvo(idsVivas);
    String sonando = alarma.sonando();
    // An alarm sounding under the id "prueba" is left alone even though no live order has that id.
    if (sonando != null && !idsVivas.contains(sonando)
        && !"prueba".equals(sonando)) {
      alarma.parar(sonando);
    }
    // Reached when the list has no live orders or all of them are confirmed.
    if (pendiente == null) {
      // Todo confirmado (o vacío): la notificación muere con la última orden.
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.cancel(NOTIF_ORDEN);
      return;
    }
    String id = pendiente.optString("id");
    String clave = clave(pendiente);
    // estado[0] is the time of the first notice for this clave, and estado[1] is how many
    // reminders have already been emitted.
    long[] estado = avisadas.get(clave);
    boolean nueva = estado == null;
    if (nueva) avisadas.put(clave, estado = new long[]{ahora, 0});
    // Example for an alta order first noticed at t0. At t0+3 min debidos=1 > 0, so it sounds again
    // and estado[1] becomes 1. At t0+6 min debidos=2 > 1, so it sounds once more. After that
    // debidos stays at 2 and no further reminder follows.
    int debidos = reavisosDebidos(pendiente.optString("prioridad"), estado[0], ahora);
    boolean reavisar = debidos > estado[1];
    if (nueva || reavisar) {
      estado[1] = debidos;
      // Antes de volver a avisar se para lo que suene de esta orden.
      if (reavisar || id.equals(AlarmaOrden.de(this).sonando())) {
        AlarmaOrden.de(this).parar(id);
      }
      avisar(pendiente);
    }
  }

  /**
   * Identidad del aviso: la orden y su reenvío. Una orden reenviada es un
   * aviso nuevo y vuelve a sonar.
   */
  static String clave(JSONObject orden) {
    // optString returns the text "null" for a JSON null, so that value is normalised to empty.
    // Example: an order never resent gives "abc|", and after a resend it gives "abc|" followed by
    // the reenviadaEn value.
    String reenvio = orden.optString("reenviadaEn", "");
    if ("null".equals(reenvio)) reenvio = "";
    return orden.optString("id") + "|" + reenvio;
  }

  /**
   * Lower weight wins in revisarOrdenes. Unknown or missing priorities weigh 3, the same as
   * informativa.
   */
  private static int peso(JSONObject o) {
    switch (o.optString("prioridad")) {
      case "critica":
        return 0;
      case "alta":
        return 1;
      case "normal":
        return 2;
      default:
        return 3; // informativa u otra
    }
  }

  /**
   * Cuántos reavisos tocan según la prioridad y el tiempo desde el primer
   * aviso: alta a los 2 y a los 5 min, normal a los 5 min; el resto ninguno.
   */
  static int reavisosDebidos(String prioridad, long primerAviso, long ahora) {
    // The age is measured from the time stored in avisadas for the first notice. Example for
    // normal: at 4 min the result is 0, and from 5 min on it is 1.
    long edad = ahora - primerAviso;
    if ("alta".equals(prioridad)) {
      return (edad >= 2 * MIN ? 1 : 0) + (edad >= 5 * MIN ? 1 : 0);
    }
    if ("normal".equals(prioridad)) {
      return edad >= 5 * MIN ? 1 : 0;
    }
    // crítica, informativa u otra: sin reavisos.
    return 0;
  }

  /** Hace sonar la orden, la notifica y avisa a la app. */
  private void avisar(JSONObject orden) {
    String prioridad = orden.optString("prioridad");
    boolean critica = "critica".equals(prioridad);
    boolean informativa = "informativa".equals(prioridad);
    // Example: alta gets "tono3", informativa gets "suave", and normal or any unknown priority
    // gets "tono1".
    String tono = critica ? "alarma"
        : "alta".equals(prioridad) ? "tono3"
        : informativa ? "suave" : "tono1";
    // Spoken text is produced only when modoAviso is "voz", which is the default, and the order is
    // not informativa. Otherwise an empty string is passed.
    String texto = "voz".equals(config.optString("modoAviso", "voz")) && !informativa
        ? TextoOrden.voz(orden, config.optBoolean("simulacro"), ultima) : "";
    // 20 s solo para la crítica.
    long intervaloVozMs = critica ? 20000 : 0;
    // The alarm sounds first, then the notification is posted, then the app is told.
    AlarmaOrden.de(this).sonar(orden.optString("id"), tono, critica, texto, intervaloVozMs);
    notificarOrden(orden, critica, informativa);
    OrionPlugin.avisarOrden(orden.optString("id"));
  }

  // --- red ------------------------------------------------------------------

  static final class Respuesta {
    /**
     * -1 means no HTTP response was obtained. Any other value is the server's status, including
     * error codes.
     */
    final int codigo;
    final String cuerpo;

    Respuesta(int codigo, String cuerpo) {
      this.codigo = codigo;
      this.cuerpo = cuerpo;
    }
  }

  /** Petición con el token vigente. Devuelve el código aunque sea de error. */
  private Respuesta pedir(String metodo, String ruta, String cuerpoJson) {
    HttpURLConnection c = null;
    try {
      // Only the slug is URL-encoded. cecovi is used as the base exactly as stored.
      String slug = URLEncoder.encode(config.getString("slug"), "UTF-8");
      c = (HttpURLConnection) new URL(config.getString("cecovi")
          + "/api/v1/orion/" + slug + ruta).openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestMethod(metodo);
      // tokenOrion is read from config on every request, so the retry after renovar sends the
      // fresh token.
      c.setRequestProperty("Authorization", "Bearer " + config.getString("tokenOrion"));
      c.setRequestProperty("Accept", "application/json");
      if (cuerpoJson != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
          os.write(cuerpoJson.getBytes(StandardCharsets.UTF_8));
        }
      }
      int codigo = c.getResponseCode();
      // For status 400 and above the body is read from the error stream. If that stream is null,
      // leer returns null and cuerpo stays null.
      InputStream is = codigo >= 400 ? c.getErrorStream() : c.getInputStream();
      return new Respuesta(codigo, leer(is));
    } catch (Exception e) {
      // Sin red: no hay respuesta que dar. Código -1 = reintentar luego.
      return new Respuesta(-1, null);
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Renueva tokenOrion solo con el tokenCampo. */
  private boolean renovar() {
    // POSTs tokenCampo to sesion-campo. Only a 200 whose body has a "token" updates both config
    // and the stored copy. Any other status or any exception returns false.
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(config.getString("cecovi")
          + "/api/v1/orion/sesion-campo").openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      JSONObject cuerpo = new JSONObject().put("token", config.getString("tokenCampo"));
      try (OutputStream os = c.getOutputStream()) {
        os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (c.getResponseCode() != 200) return false;
      String token = new JSONObject(leer(c.getInputStream())).getString("token");
      config.put("tokenOrion", token);
      OrionAlmacen.poner(this, "tokenOrion", token);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private static String leer(InputStream is) throws Exception {
    // A null stream yields a null body instead of an error.
    if (is == null) return null;
    try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toString("UTF-8");
    }
  }

  // --- ubicación ------------------------------------------------------------

  @SuppressLint("MissingPermission") // se comprueba el permiso justo antes
  private void empezarUbicacion() {
    // Either fine or coarse permission is enough to request updates.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Sin permiso no hay posición, pero las órdenes siguen llegando.
      Log.w(TAG, "Sin permiso de ubicación: solo órdenes");
      return;
    }
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Removing the listener first means a second call, after an SOS change, replaces the update
    // requests instead of adding to them.
    lm.removeUpdates(escucha);
    // Both providers feed the same listener. anotar decides which fixes to keep.
    for (String proveedor : new String[]{LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER}) {
      if (lm.getAllProviders().contains(proveedor)) {
        // Passing hilo's looper makes callbacks arrive on the service thread.
        lm.requestLocationUpdates(proveedor, cadenciaPosicion(),
            cadenciaDistancia(), escucha, hilo.getLooper());
      }
    }
  }

  private final LocationListener escucha = new LocationListener() {
    @Override
    public void onLocationChanged(Location loc) {
      // Queuing anotar on the handler keeps each fix in order with the cycle's work on the same
      // thread.
      if (handler != null) handler.post(() -> anotar(loc));
    }

    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
    @Override public void onStatusChanged(String p, int s, Bundle b) {}
  };

  /** Anota la posición en la cola de envío, descartando las redundantes. */
  private void anotar(Location loc) {
    // Example: a network fix with 40 m accuracy arriving 30 s after a GPS fix with 8 m accuracy is
    // dropped. The same fix arriving 70 s after the GPS fix is considered.
    if (ultima != null
        && LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())
        && LocationManager.GPS_PROVIDER.equals(ultima.getProvider())
        && loc.getTime() - ultima.getTime() < MIN
        && loc.getAccuracy() > ultima.getAccuracy()) {
      return; // una posición de red peor que un GPS reciente se ignora
    }
    // Antes de tiempo solo se anota en régimen normal y tras moverse 25 m;
    // con SOS manda solo el tiempo.
    if (ultima != null
        && (loc.getTime() - ultima.getTime() < cadenciaPosicion()
            && (sos || loc.distanceTo(ultima) < POSICION_M))) {
      return;
    }
    // A fix gets here when there is no earlier fix, or when the cadence time has passed, or,
    // outside SOS, when it is at least 25 m away. Example in normal mode: a fix 10 s and 30 m
    // after the last one is kept, one 10 s and 10 m after is dropped, and any fix 15 s or more
    // later is kept.
    ultima = loc;
    try {
      JSONObject p = new JSONObject()
          .put("lat", loc.getLatitude())
          .put("lng", loc.getLongitude())
          .put("medidaEn", iso(loc.getTime()));
      // Accuracy, bearing and speed are added only when the fix carries them.
      if (loc.hasAccuracy()) p.put("precisionM", loc.getAccuracy());
      if (loc.hasBearing()) p.put("rumbo", loc.getBearing());
      if (loc.hasSpeed()) p.put("velocidad", loc.getSpeed());
      float bateria = bateria();
      // Battery is a fraction from 0 to 1 and is left out when bateria returns -1.
      if (bateria >= 0) p.put("bateria", bateria);
      // When the queue exceeds the cap, the oldest positions are dropped. For example, adding the
      // 5001st removes the first one.
      posiciones.add(p);
      while (posiciones.size() > COLA_MAX) posiciones.remove(0);
    } catch (Exception ignorada) {
      // JSON inválido: la posición se descarta.
    }
  }

  /** Manda en lotes de 200 mientras el siguiente siga aceptado. */
  private void enviarPosiciones() throws Exception {
    // Example: 450 queued positions go out as batches of 200, 200 and 50, unless a failure stops
    // the loop.
    while (!posiciones.isEmpty()) {
      int hasta = Math.min(LOTE_MAX, posiciones.size());
      List<JSONObject> lote = new ArrayList<>(posiciones.subList(0, hasta));
      JSONObject cuerpo = new JSONObject().put("posiciones", new JSONArray(lote));
      Respuesta r = pedir("POST", "/posiciones", cuerpo.toString());
      if (r.codigo == 401 && renovar()) {
        r = pedir("POST", "/posiciones", cuerpo.toString());
      }
      // The failed batch stays at the head of the queue, so the next attempt sends the same
      // positions first.
      if (r.codigo == -1 || r.codigo >= 500 || r.codigo == 401 || r.codigo == 429) {
        return; // sin red, error del servidor, sin sesión o límite: la cola espera.
      }
      // Cualquier otra respuesta da el lote por entregado.
      posiciones.subList(0, hasta).clear();
      // Only set after an accepted batch, so after a failure the next cycle tries again as soon as
      // posiciones is non-empty and the cadence has passed.
      ultimoEnvio = System.currentTimeMillis();
    }
  }

  private float bateria() {
    // Registering a null receiver for this sticky broadcast returns its last intent without
    // installing a receiver.
    Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (i == null) return -1;
    int nivel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int escala = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    // Example: level 45 on a scale of 100 gives 0.45. A missing level or a zero scale gives -1.
    return nivel >= 0 && escala > 0 ? nivel / (float) escala : -1;
  }

  private static String iso(long ms) {
    // A new formatter is built on every call, since SimpleDateFormat is not thread-safe. The
    // output is UTC with milliseconds and a literal Z.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(ms));
  }

  // --- notificaciones -------------------------------------------------------

  static void crearCanales(Context ctx) {
    // Channels exist only from API 26. Before that, priority is set on each notification instead.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel servicio = new NotificationChannel(
        CANAL_SERVICIO, "En servicio", NotificationManager.IMPORTANCE_LOW);
    servicio.setDescription("Mientras estás de servicio en una emergencia");
    servicio.setShowBadge(false);
    nm.createNotificationChannel(servicio);
    NotificationChannel orden = new NotificationChannel(
        CANAL_ORDEN, "Órdenes", NotificationManager.IMPORTANCE_HIGH);
    orden.setDescription("Órdenes del puesto de mando");
    // El sonido lo pone AlarmaOrden, no el canal.
    orden.setSound(null, null);
    orden.enableVibration(false);
    orden.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(orden);
    NotificationChannel critica = new NotificationChannel(
        CANAL_CRITICA, "Órdenes críticas", NotificationManager.IMPORTANCE_HIGH);
    critica.setDescription("Repliegue, evacuación, zona de peligro: suenan también con «No molestar»");
    critica.setSound(null, null);
    critica.enableVibration(false);
    critica.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Of the three channels, only the critical one bypasses Do Not Disturb.
    critica.setBypassDnd(true);
    nm.createNotificationChannel(critica);
  }

  /**
   * Each caller passes a distinct request code (1 service, 2 order tap, 3 full screen, 4 notice;
   * 5 is the stop action's service intent).
   * Because of FLAG_UPDATE_CURRENT, reusing a code would overwrite the extras of another pending
   * intent.
   */
  private PendingIntent abrirApp(String idOrden, int req) {
    Intent i = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The order id is attached only for order notifications, so MainActivity can tell which order
    // was tapped.
    if (idOrden != null) i.putExtra(EXTRA_ORDEN, idOrden);
    return PendingIntent.getActivity(this, req, i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @SuppressWarnings("deprecation") // el constructor sin canal solo vale < 26
  private Notification notificacionServicio() {
    Intent parar = new Intent(this, EnServicioService.class).setAction(ACCION_PARAR);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CANAL_SERVICIO) : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("En servicio · " + config.optString("nombre"))
        .setContentText("Recibiendo órdenes del puesto de mando")
        .setOngoing(true)
        .setContentIntent(abrirApp(null, 1))
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
            "Fuera de servicio", PendingIntent.getService(this, 5, parar,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
    // From API 31 this asks the system to show the foreground notification at once instead of
    // delaying it.
    if (Build.VERSION.SDK_INT >= 31) {
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return b.build();
  }

  /** Notifica la orden en su canal (crítica u ordinaria). */
  @SuppressWarnings("deprecation")
  private void notificarOrden(JSONObject o, boolean critica, boolean informativa) {
    String id = o.optString("id");
    String canal = critica ? CANAL_CRITICA : CANAL_ORDEN;
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, canal) : new Notification.Builder(this);
    // In a drill the title starts with "SIMULACRO · ".
    String titulo = (config.optBoolean("simulacro") ? "SIMULACRO · " : "")
        + TextoOrden.cabecera(o);
    b.setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle(titulo)
        .setContentText(o.optString("titulo"))
        .setStyle(new Notification.BigTextStyle().bigText(
            o.optString("titulo")
                + (o.optString("instrucciones").isEmpty() ? "" : "\n" + o.optString("instrucciones"))))
        // La informativa no queda fija.
        .setCategory(critica ? Notification.CATEGORY_ALARM : Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setAutoCancel(false)
        .setOngoing(!informativa)
        .setContentIntent(abrirApp(id, 2));
    // Before API 26 there is no channel importance, so maximum priority is set on the notification
    // itself.
    if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MAX);
    if (!informativa) {
      // Pantalla completa salvo para la informativa.
      b.setFullScreenIntent(abrirApp(id, 3), true);
    }
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // This uses the same id as avisoSimple, so it replaces any earlier order or notice.
    nm.notify(NOTIF_ORDEN, b.build());
    ordenNotificada = true;
  }

  /** Aviso sencillo en el canal de órdenes. */
  @SuppressWarnings("deprecation")
  private void avisoSimple(String titulo, String texto) {
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, CANAL_ORDEN) : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(titulo)
        .setContentText(texto)
        .setAutoCancel(true)
        .setContentIntent(abrirApp(null, 4));
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Shares NOTIF_ORDEN, so a notice replaces the current order notification.
    nm.notify(NOTIF_ORDEN, b.build());
    ordenNotificada = false;
  }

  private void terminar(String motivo) {
    // The notice is posted and the stored session cleared before stopSelf. onDestroy then releases
    // location, the handler thread and the wake lock.
    avisoSimple("Fuera de servicio", motivo);
    OrionAlmacen.borrar(this);
    OrionPlugin.avisarOrden(null);
    stopSelf();
  }
}
