/*
 * Runs the foreground service that keeps zone downloads alive, driven through the static helpers
 * progress, shutdown and notifyDone, which turn each request into a start command or a separate
 * notification. The first progress request creates the service, and its onCreate sets up the
 * channels, a partial wake lock and a Wi-Fi lock. Every later progress command rebuilds the
 * ongoing notification, re-enters the foreground and renews the locks. The static running flag is
 * set when progress starts the service and again in onCreate, cleared in onDestroy, and it decides
 * how the next command is sent. Shutdown, the Pause button, the system timeout and removing the
 * task all end in stopEverything, and onDestroy undoes what onCreate set up.
 */
package net.telmefen.comacon.campo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Servicio en primer plano para las descargas de zonas. Mientras vive mantiene
 * el WebView activo (`CampoWebView.setKeepAlive`), la CPU y el Wi-Fi despiertos,
 * y pinta una notificación con barra de progreso y un botón de "Pausar".
 * Al terminar, `notifyDone` avisa en un canal aparte.
 */
public class DownloadService extends Service {

  // ─── Acciones que entiende el servicio ────────
  /** Notificación de progreso; lleva texto y porcentaje como extras. */
  static final String ACTION_PROGRESS = "net.telmefen.comacon.campo.descargas.PROGRESS";
  /** Apaga el servicio (descarga terminada o cancelada). */
  static final String ACTION_SHUTDOWN = "net.telmefen.comacon.campo.descargas.SHUTDOWN";
  /** El botón "Pausar" de la notificación. */
  static final String ACTION_PAUSE = "net.telmefen.comacon.campo.descargas.PAUSE";

  // Extras del PROGRESS
  static final String EXTRA_TITLE = "title";
  static final String EXTRA_TEXT = "text";
  static final String EXTRA_PERCENT = "percent"; // -1 => barra indeterminada

  /**
   * Distinct ids keep the finished notice apart from the progress one, so removing the foreground
   * notification on stop never takes the finished notice with it.
   */
  static final int NOTIFICATION_PROGRESS = 1928;
  static final int NOTIFICATION_DONE = 1929;

  static final String CHANNEL_PROGRESS = "descargas";
  static final String CHANNEL_DONE = "descargas-fin";

  /** Tope del wake lock en cada orden de progreso. */
  private static final long MAX_WAKE_LOCK_MS = 30L * 60L * 1000L;

  /**
   * progress and the service's lifecycle methods write this flag and the static helpers called from
   * outside read it, hence volatile. It stays true from the start progress asks for until onDestroy,
   * so a shutdown sent before onCreate has run still reaches the service.
   */
  private static volatile boolean running = false;

  /**
   * Both locks are created once per service instance in onCreate and made non-reference-counted,
   * so a single release drops them however many times they were acquired.
   */
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  /** true mientras el servicio está vivo o arrancando */
  static boolean isRunning() {
    return running;
  }

  /**
   * Canal de la notificación de progreso (en silencio) y canal de "descarga
   * terminada". Separados para poder silenciar el día a día sin perder el aviso
   * de que ha acabado.
   */
  static void createChannels(Context ctx) {
    // Notification channels exist only from API 26, so older versions return here and the builders
    // below use the channel-less constructor.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    NotificationChannel progress = new NotificationChannel(
      CHANNEL_PROGRESS,
      "Descargas en curso",
      NotificationManager.IMPORTANCE_LOW // discreta, sin sonido
    );
    progress.setDescription("Progreso de las zonas que se están descargando");
    progress.setShowBadge(false);
    // Creating a channel whose id already exists does not reset its importance, so this method can
    // be called freely from load, onCreate and notifyDone.
    nm.createNotificationChannel(progress);

    NotificationChannel done = new NotificationChannel(
      CHANNEL_DONE,
      "Descargas terminadas",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    done.setDescription("Aviso cuando una zona termina de descargarse o se queda sin terminar");
    nm.createNotificationChannel(done);
  }

  /**
   * Pide al servicio que muestre (o actualice) el progreso. Arranca el servicio
   * la primera vez y después le manda órdenes. `percent < 0` pinta la barra
   * indeterminada.
   */
  static void progress(Context ctx, String title, String text, int percent) {
    Intent i = new Intent(ctx, DownloadService.class).setAction(ACTION_PROGRESS);
    i.putExtra(EXTRA_TITLE, title);
    i.putExtra(EXTRA_TEXT, text);
    i.putExtra(EXTRA_PERCENT, percent);
    // Only the call that creates the service uses startForegroundService, which obliges
    // onStartCommand to reach startForeground promptly. For example, on API 26+ the first call,
    // with running false, starts it in the foreground; the second, with running true, just
    // delivers another PROGRESS command through startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !running) {
      ctx.startForegroundService(i);
    } else {
      ctx.startService(i);
    }
    running = true;
  }

  /** Apaga el servicio si está vivo. Inofensivo si ya no lo está. */
  static void shutdown(Context ctx) {
    // Without this check a stop command would create a fresh instance, with its locks and
    // keep-alive, only to shut it down again.
    if (!running) return;
    try {
      ctx.startService(new Intent(ctx, DownloadService.class).setAction(ACTION_SHUTDOWN));
    } catch (RuntimeException e) {
      // no se ha podido entregar la orden; no hay nada más que hacer
    }
  }

  /** "Descarga terminada" / "se ha quedado sin terminar", en el canal de descargas terminadas. */
  static void notifyDone(Context ctx, String title, String text) {
    // Channels are created here too because this can run when the service has never been started.
    createChannels(ctx);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(ctx, CHANNEL_DONE)
      : new Notification.Builder(ctx);
    // BigTextStyle lets a long text expand instead of being cut to one line, and auto-cancel
    // removes the notice when it is tapped.
    b.setSmallIcon(R.drawable.ic_stat_offgrid)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text))
      .setContentIntent(openApp(ctx))
      .setAutoCancel(true)
      .setShowWhen(true);
    try {
      // The post uses the fixed NOTIFICATION_DONE id, so a newer finished notice replaces the
      // previous one rather than stacking.
      ctx.getSystemService(NotificationManager.class).notify(NOTIFICATION_DONE, b.build());
    } catch (SecurityException e) {
      // sin permiso de notificaciones no aparece; la descarga igualmente queda hecha
    }
  }

  /** Lo que pasa al tocar la notificación: abrir la app. */
  static PendingIntent openApp(Context ctx) {
    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
    // notification and refreshes its contents each time.
    return PendingIntent.getActivity(
      ctx,
      10,
      MeteoAudioPlugin.launchIntent(ctx),
      immutable(PendingIntent.FLAG_UPDATE_CURRENT)
    );
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;

    // Mantiene vivo el WebView mientras viva el servicio.
    CampoWebView.setKeepAlive(true);

    createChannels(this);
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Only the CPU is kept awake. The lock is acquired later, in onStartCommand, with a time cap.
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "comacon-campo:descargas");
    wakeLock.setReferenceCounted(false);

    // If the Wi-Fi service is unavailable, wifiLock stays null, and every later use checks for
    // that.
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wm != null) {
      // LOW_LATENCY en Android 10+; en versiones anteriores, FULL_HIGH_PERF
      wifiLock = wm.createWifiLock(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
          : WifiManager.WIFI_MODE_FULL_HIGH_PERF,
        "comacon-campo:descargas"
      );
      wifiLock.setReferenceCounted(false);
    }
  }

  /**
   * Every command lands here: shutdown and pause stop at once, and anything else, including a null
   * intent or one with no action, is treated as a progress update.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;

    if (ACTION_SHUTDOWN.equals(action)) {
      stopEverything(startId);
      return Service.START_NOT_STICKY;
    }

    // The interface is told first so it can pause the download itself, then -1 makes
    // stopEverything stop the service regardless of later start ids.
    if (ACTION_PAUSE.equals(action)) {
      DownloadsPlugin.dispatchAction("pause"); // avisa al interfaz
      stopEverything(-1);
      return Service.START_NOT_STICKY;
    }

    // Missing extras fall back to a generic title, empty text and -1, which gives an indeterminate
    // bar.
    String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
    String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
    int percent = intent != null ? intent.getIntExtra(EXTRA_PERCENT, -1) : -1;

    Notification n = buildProgress(
      title != null ? title : "Descargando zona",
      text != null ? text : "",
      percent
    );
    // startForeground is called on every progress command, not just the first; with the same id it
    // replaces the notification in place, and on API 29+ it declares the data-sync type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_PROGRESS, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIFICATION_PROGRESS, n);
    }

    // Each acquire re-arms the timeout of the non-reference-counted lock, so the CPU stays awake
    // while progress keeps arriving. If none arrives for 1,800,000 ms (30 minutes), the lock
    // lapses on its own.
    wakeLock.acquire(MAX_WAKE_LOCK_MS);
    // The Wi-Fi lock has no timeout and stays held until releaseLocks.
    if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();

    return Service.START_NOT_STICKY; // si Android lo mata, no se reinicia solo
  }

  private Notification buildProgress(String title, String text, int percent) {
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL_PROGRESS)
      : new Notification.Builder(this);

    Intent pauseIntent = new Intent(this, DownloadService.class).setAction(ACTION_PAUSE);
    // A service PendingIntent sends ACTION_PAUSE back into onStartCommand when the button is
    // tapped.
    PendingIntent pausePi = PendingIntent.getService(
      this,
      11,
      pauseIntent,
      immutable(PendingIntent.FLAG_UPDATE_CURRENT)
    );

    Notification.Action pause = new Notification.Action.Builder(
      R.drawable.ic_meteo_pause,
      "Pausar",
      pausePi
    ).build();

    // setProgress uses a maximum of 100 and clamps negatives to 0: percent 42 draws 42/100, while
    // percent -1 draws an indeterminate bar at 0.
    b.setSmallIcon(R.drawable.ic_stat_offgrid)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(openApp(this))
      .setOngoing(true) // no se puede deslizar para quitar
      .setOnlyAlertOnce(true) // las actualizaciones no vuelven a avisar
      .setShowWhen(false)
      .setProgress(100, Math.max(0, percent), percent < 0)
      .addAction(pause);

    // On API 31+ this shows the notification at once instead of letting the system defer it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return b.build();
  }

  /** Suelta los bloqueos, quita la notificación y para el servicio. */
  private void stopEverything(int startId) {
    // releaseLocks runs again in onDestroy, and its isHeld checks make the second pass harmless.
    releaseLocks();
    stopForeground(Service.STOP_FOREGROUND_REMOVE);
    // A non-negative id uses stopSelf(startId), which leaves the service running if a newer
    // command, such as a fresh progress update, arrived after the shutdown. -1 stops it
    // unconditionally.
    if (startId < 0) {
      stopSelf();
    } else {
      stopSelf(startId);
    }
  }

  private void releaseLocks() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
  }

  /**
   * Android avisa de que el servicio en primer plano ha agotado su tiempo: se
   * pausa la descarga y se para el servicio.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    // The interface is told to pause before stopping, as with the Pause button.
    DownloadsPlugin.dispatchAction("pause");
    stopEverything(-1);
  }

  /** Si el usuario quita la app de recientes, se para el servicio. */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Unlike pause and timeout, no action is sent to the interface here.
    stopEverything(-1);
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Clearing running lets the next progress call start the service in the foreground again.
    running = false;
    CampoWebView.setKeepAlive(false);
    releaseLocks();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Añade FLAG_IMMUTABLE a los flags del PendingIntent. */
  private static int immutable(int flag) {
    return flag | PendingIntent.FLAG_IMMUTABLE;
  }
}
