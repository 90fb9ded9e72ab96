package net.telmefen.comacon.campo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * Hace de Android en las pruebas: crea los servicios que la app arranca, les entrega sus órdenes,
 * los destruye cuando se paran y deja correr el reloj y los hilos.
 */
final class Sistema {

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, ServiceController<? extends Service>> servicios = new HashMap<>();
  private int startId;
  /** Los reproductores que se crean (el tono de alarma). */
  final List<MediaPlayer> reproductores = new ArrayList<>();

  Sistema() {
    // El aparato tiene tono de alarma.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
      new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> reproductores.add(reproductor));
    // Cada prueba es un proceso nuevo: sin la alarma de la anterior.
    try {
      Field f = AlarmaOrden.class.getDeclaredField("instancia");
      f.setAccessible(true);
      f.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T servicio(Class<T> clase) {
    ServiceController<? extends Service> c = servicios.get(clase.getName());
    return c == null ? null : (T) c.get();
  }

  /** Entrega lo pedido a Android (arrancar y parar servicios) y deja correr los hilos. */
  void entregar() {
    for (int vuelta = 0; vuelta < 3; vuelta++) {
      Intent i;
      while ((i = shadowOf(app).getNextStartedService()) != null) {
        String clase = i.getComponent().getClassName();
        ServiceController<? extends Service> c = servicios.get(clase);
        if (c == null) {
          c = Robolectric.buildService(claseDe(clase), i).create();
          servicios.put(clase, c);
        }
        c.withIntent(i).startCommand(0, ++startId);
      }
      while ((i = shadowOf(app).getNextStoppedService()) != null) {
        destruir(i.getComponent().getClassName());
      }
      for (String clase : servicios.keySet().toArray(new String[0])) {
        if (shadowOf(servicios.get(clase).get()).isStoppedBySelf()) destruir(clase);
      }
      hilos();
    }
  }

  /** Avanza el reloj y deja que cada hilo haga lo que le toca. */
  void avanzar(long ms) {
    ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS);
    entregar();
  }

  /** Termina los servicios que sigan vivos (fin de la prueba). */
  void apagar() {
    for (String clase : servicios.keySet().toArray(new String[0])) destruir(clase);
  }

  private void hilos() {
    for (int vuelta = 0; vuelta < 3; vuelta++) {
      ShadowLooper.idleMainLooper();
      for (Looper l : ShadowLooper.getAllLoopers()) {
        if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
      }
    }
  }

  private void destruir(String clase) {
    ServiceController<? extends Service> c = servicios.remove(clase);
    if (c != null) c.destroy();
    hilos();
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> claseDe(String nombre) {
    try {
      return (Class<? extends Service>) Class.forName(nombre);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
