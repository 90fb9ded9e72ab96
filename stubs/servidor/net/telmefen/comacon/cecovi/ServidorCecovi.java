/*
 * Stand-in for the app's server (cecovi), which can't be had here; compiled with the tests only.
 * A small HTTP server on 127.0.0.1, on a free port, answering the three endpoints that
 * EnServicioService calls from its own state:
 *   GET  /api/v1/orion/{slug}/estado       the member's state, orders, SOS and push
 *   POST /api/v1/orion/{slug}/posiciones   stores a batch of positions
 *   POST /api/v1/orion/sesion-campo        a fresh tokenOrion for a known tokenCampo
 * Its Java methods set that state (emergencies, members and tokens, orders, SOS, push) and read
 * what it received.
 */
package net.telmefen.comacon.cecovi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorCecovi {

  private static final String BASE = "/api/v1/orion/";

  /** Una emergencia: sus miembros, órdenes, alertas, SOS y lo recibido. */
  private static final class Emergencia {
    final Set<String> miembros = new HashSet<>();
    final Set<String> fueraDeServicio = new HashSet<>();
    final Map<String, JSONObject> ordenes = new LinkedHashMap<>();
    final Map<String, String> sos = new HashMap<>(); // miembro -> estado de su SOS
    final List<JSONObject> alertas = new ArrayList<>();
    final List<JSONArray> lotes = new ArrayList<>();
    boolean push;
  }

  private final Map<String, Emergencia> emergencias = new HashMap<>();
  private final Map<String, String> tokensOrion = new HashMap<>(); // token -> miembro
  private final Map<String, String> tokensCampo = new HashMap<>(); // token -> miembro
  private final Map<String, Integer> fallos = new HashMap<>(); // ruta final -> código
  private final List<String> peticiones = new ArrayList<>();
  private HttpServer http;
  private int puerto;

  public ServidorCecovi() throws IOException {
    arrancar();
  }

  /** Arranca (o vuelve a arrancar, en el mismo puerto) el servidor. */
  public synchronized void arrancar() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
    http.createContext(BASE, this::atender);
    http.start();
    puerto = http.getAddress().getPort();
  }

  /** Para el servidor: la app se queda sin red. */
  public void parar() {
    http.stop(0);
  }

  /** La base que va en el "cecovi" de la sesión. */
  public String url() {
    return "http://127.0.0.1:" + puerto;
  }

  // --- estado ---------------------------------------------------------------

  public synchronized void emergencia(String slug) {
    emergencias.put(slug, new Emergencia());
  }

  /** Un miembro de la emergencia con sus tokens de campo y de Orión. */
  public synchronized void miembro(String slug, String id, String tokenCampo, String tokenOrion) {
    emergencias.get(slug).miembros.add(id);
    tokensCampo.put(tokenCampo, id);
    tokensOrion.put(tokenOrion, id);
  }

  /** El token de Orión caduca: deja de valer. */
  public synchronized void caducar(String tokenOrion) {
    tokensOrion.remove(tokenOrion);
  }

  /** El token de campo deja de valer: no se puede renovar la sesión. */
  public synchronized void revocar(String tokenCampo) {
    tokensCampo.remove(tokenCampo);
  }

  public synchronized void fueraDeServicio(String slug, String miembro) {
    emergencias.get(slug).fueraDeServicio.add(miembro);
  }

  public synchronized void push(String slug, boolean push) {
    emergencias.get(slug).push = push;
  }

  /** Estado del SOS del miembro ("enviado", "recibido", "cerrado"), o null si no tiene. */
  public synchronized void sos(String slug, String miembro, String estado) {
    if (estado == null) emergencias.get(slug).sos.remove(miembro);
    else emergencias.get(slug).sos.put(miembro, estado);
  }

  public synchronized void alerta(String slug, String miembro) {
    emergencias.get(slug).alertas.add(new JSONObject(Map.of("miembroId", miembro)));
  }

  /** Emite una orden (id, tipo, prioridad, titulo...): queda "emitida" con su hora. */
  public synchronized void emitir(String slug, JSONObject orden) throws Exception {
    JSONObject o = new JSONObject(orden.toString());
    if (!o.has("estado")) o.put("estado", "emitida");
    if (!o.has("emitidaEn")) o.put("emitidaEn", Instant.now().toString());
    emergencias.get(slug).ordenes.put(o.getString("id"), o);
  }

  /** Cambia un dato de una orden (su estado, su prioridad...). */
  public synchronized void cambiar(String slug, String id, String campo, Object valor) throws Exception {
    emergencias.get(slug).ordenes.get(id).put(campo, valor);
  }

  public synchronized void reenviar(String slug, String id) throws Exception {
    cambiar(slug, id, "reenviadaEn", Instant.now().toString());
  }

  public synchronized void retirar(String slug, String id) throws Exception {
    cambiar(slug, id, "estado", "anulada");
  }

  /** La ruta final ("estado", "posiciones") contesta con este código; 0 lo quita. */
  public synchronized void fallar(String ruta, int codigo) {
    if (codigo == 0) fallos.remove(ruta);
    else fallos.put(ruta, codigo);
  }

  /** Los lotes de posiciones recibidos, en orden. */
  public synchronized List<JSONArray> lotes(String slug) {
    return new ArrayList<>(emergencias.get(slug).lotes);
  }

  /** Las peticiones recibidas: "GET /api/v1/orion/x/estado Bearer t". */
  public synchronized List<String> peticiones() {
    return new ArrayList<>(peticiones);
  }

  // --- HTTP -----------------------------------------------------------------

  private void atender(HttpExchange ex) throws IOException {
    try {
      String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String[] ruta = ex.getRequestURI().getPath().substring(BASE.length()).split("/");
      Object[] r;
      synchronized (this) {
        peticiones.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
            + (auth != null ? " " + auth : ""));
        r = responder(ex.getRequestMethod(), ruta, auth, cuerpo);
      }
      byte[] bytes = r[1].toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders((Integer) r[0], bytes.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(bytes);
      }
    } catch (Exception e) {
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  private Object[] responder(String metodo, String[] ruta, String auth, String cuerpo) throws Exception {
    if (ruta.length == 1 && "sesion-campo".equals(ruta[0]) && "POST".equals(metodo)) {
      String miembro = tokensCampo.get(new JSONObject(cuerpo).optString("token"));
      if (miembro == null) return error(401, "token de campo no válido");
      tokensOrion.values().remove(miembro);
      String nuevo = UUID.randomUUID().toString();
      tokensOrion.put(nuevo, miembro);
      return new Object[] { 200, new JSONObject().put("token", nuevo) };
    }
    if (ruta.length != 2) return error(404, "no existe");
    Integer fallo = fallos.get(ruta[1]);
    if (fallo != null) return error(fallo, "fallo pedido");
    String miembro = auth != null && auth.startsWith("Bearer ")
        ? tokensOrion.get(auth.substring(7)) : null;
    if (miembro == null) return error(401, "sesión caducada");
    Emergencia em = emergencias.get(ruta[0]);
    if (em == null) return error(404, "emergencia desconocida");
    if (!em.miembros.contains(miembro)) return error(403, "no estás en esta emergencia");
    if ("estado".equals(ruta[1]) && "GET".equals(metodo)) {
      JSONObject e = new JSONObject()
          .put("yo", new JSONObject().put("id", miembro)
              .put("deServicio", !em.fueraDeServicio.contains(miembro)))
          .put("push", em.push)
          .put("alertas", new JSONArray(em.alertas))
          .put("ordenes", new JSONArray(em.ordenes.values()));
      if (em.sos.containsKey(miembro)) {
        e.put("miSos", new JSONObject().put("estado", em.sos.get(miembro)));
      }
      return new Object[] { 200, e };
    }
    if ("posiciones".equals(ruta[1]) && "POST".equals(metodo)) {
      JSONArray lote = new JSONObject(cuerpo).getJSONArray("posiciones");
      em.lotes.add(lote);
      return new Object[] { 200, new JSONObject().put("recibidas", lote.length()) };
    }
    return error(404, "no existe");
  }

  private static Object[] error(int codigo, String mensaje) throws Exception {
    return new Object[] { codigo, new JSONObject().put("error", mensaje) };
  }
}
