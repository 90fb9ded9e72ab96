/*
 * Exposes the on-duty side to the web interface as the Orion plugin: arrancar stores the session
 * and starts EnServicioService, parar stops it and forgets the session, and sondear brings its next
 * poll forward. confirmar, sonar, decir and vibrar drive the shared AlarmaOrden. In the other
 * direction, avisarOrden and avisarVoz use the static instance, set in load, to send the page the
 * `orden` and `voz` events; while it is null they are dropped.
 */
package net.telmefen.comacon.campo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.json.JSONArray;

/** Puente `Orion` (Capacitor): el servicio de campo, las órdenes y la respuesta de voz. */
@CapacitorPlugin(name = "Orion")
public class OrionPlugin extends Plugin {

  private static OrionPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  /** Entrada de servicio: guarda la sesión (EnServicioService.config) y arranca el servicio. */
  @PluginMethod
  public void arrancar(PluginCall call) {
    OrionAlmacen.guardar(getContext(), call.getData());
    EnServicioService.arrancar(getContext());
    call.resolve();
  }

  /** Botón "Fuera de servicio": para el servicio y olvida la sesión. */
  @PluginMethod
  public void parar(PluginCall call) {
    EnServicioService.parar(getContext());
    OrionAlmacen.borrar(getContext());
    call.resolve();
  }

  /** Push de nueva orden: el servicio sondea ya. */
  @PluginMethod
  public void sondear(PluginCall call) {
    EnServicioService.sondearYa(getContext());
    call.resolve();
  }

  /** Orden confirmada: deja de sonar, no vuelve a sonar y la app deja la pantalla de bloqueo. */
  @PluginMethod
  public void confirmar(PluginCall call) {
    String id = call.getString("id", "");
    AlarmaOrden alarma = AlarmaOrden.de(getContext());
    alarma.confirmar(id);
    alarma.parar(id);
    MainActivity actividad = (MainActivity) getActivity();
    actividad.runOnUiThread(() -> actividad.sobreBloqueo(false));
    call.resolve();
  }

  /** Hace sonar una alarma (la de prueba, por ejemplo); sobre la que ya suena solo activa la escucha. */
  @PluginMethod
  public void sonar(PluginCall call) {
    AlarmaOrden.de(getContext()).sonar(
      call.getString("clave", ""),
      call.getString("tono", "tono1"),
      call.getBoolean("persistente", false),
      call.getString("voz", ""),
      call.getInt("intervaloVozMs", 0),
      call.getBoolean("recoger", false)
    );
    call.resolve();
  }

  /** Lee en voz alta un aviso del interfaz. */
  @PluginMethod
  public void decir(PluginCall call) {
    AlarmaOrden.de(getContext()).decir(call.getString("texto", ""));
    call.resolve();
  }

  /** Vibración corta. */
  @PluginMethod
  public void vibrar(PluginCall call) {
    AlarmaOrden.de(getContext()).vibrarCorto(call.getInt("ms", 200));
    call.resolve();
  }

  /** Evento "orden": la orden que suena, o sin id cuando ya no hay ninguna. */
  static void avisarOrden(String id) {
    OrionPlugin plugin = instance;
    if (plugin == null) return;
    JSObject payload = new JSObject();
    if (id != null) payload.put("id", id);
    plugin.notifyListeners("orden", payload);
  }

  /** Evento "voz": lo que se ha oído tras leer la orden `clave`. */
  static void avisarVoz(String clave, List<String> hipotesis, float[] confianzas) {
    OrionPlugin plugin = instance;
    if (plugin == null) return;
    JSONArray conf = new JSONArray();
    for (float c : confianzas) conf.put((Object) c);
    JSObject payload = new JSObject();
    payload.put("clave", clave);
    payload.put("hipotesis", new JSONArray(hipotesis));
    payload.put("confianzas", conf);
    plugin.notifyListeners("voz", payload);
  }
}
