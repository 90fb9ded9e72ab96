/*
 * Keeps the on-duty session, the JSON object described at EnServicioService.config, as one string in
 * SharedPreferences, so the service finds it after the app is closed or restarted.
 */
package net.telmefen.comacon.campo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Sesión de servicio guardada: {cecovi, slug, tokenCampo, tokenOrion, nombre, modoAviso, simulacro, push}. */
final class OrionAlmacen {

  private static final String PREFS = "orion";
  private static final String CLAVE = "sesion";

  private OrionAlmacen() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** La sesión guardada, o null si no hay ninguna (o no se puede leer). */
  static JSONObject leer(Context ctx) {
    String json = prefs(ctx).getString(CLAVE, null);
    if (json == null) return null;
    try {
      return new JSONObject(json);
    } catch (Exception e) {
      return null;
    }
  }

  /** Guarda la sesión entera (entrada de servicio). */
  static void guardar(Context ctx, JSONObject sesion) {
    prefs(ctx).edit().putString(CLAVE, sesion.toString()).apply();
  }

  /** Cambia un dato de la sesión guardada; sin sesión no hace nada. */
  static void poner(Context ctx, String clave, String valor) {
    JSONObject sesion = leer(ctx);
    if (sesion == null) return;
    try {
      sesion.put(clave, valor);
    } catch (Exception e) {
      return;
    }
    guardar(ctx, sesion);
  }

  /** Olvida la sesión (fuera de servicio). */
  static void borrar(Context ctx) {
    prefs(ctx).edit().remove(CLAVE).apply();
  }
}
