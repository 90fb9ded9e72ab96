/*
 * Turns a field-order event held in a JSONObject into a Spanish spoken script and an upper-case
 * header. Both public entry points look the order type up in two static tables built once at class
 * load. The header joins the type's thematic group with a priority label. The script adds, in
 * order: an optional drill marker, who issued the order, the title, the destination with distance
 * and compass direction, and the instructions. Distance and bearing come from
 * Location.distanceBetween, measured from the device's own position to the destination.
 */
package net.telmefen.comacon.campo;

import android.location.Location;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Traducción del evento de orden de campo a texto LEGIBLE POR VOZ, y de etiquetas de
 * presentación (cabeceras en mayúsculas: grupo temático + prioridad). Usa {@link Location}
 * para el cálculo de distancia y bearing.
 *
 * El guión de voz cubre: QUÉ es la orden (título natural), DE DÓNDE viene (jefe vs PMA
 * cuando se conoce), DÓNDE está el destino y a QUÉ QUEDA, y las instrucciones. El
 * destino se expresa como distancia + orientación cardinal cuando hay posición propia y
 * lat/lng del destino, nunca solo coordenadas; sin posición se usa el nombre.
 */
final class TextoOrden {

    /**
     * Order type to natural spoken title; filled only by the static block below and read by voz.
     */
    private static final Map<String, String> TIPOS = new HashMap<>();
    /**
     * Order type to thematic group; filled only by the static block and read by cabecera.
     */
    private static final Map<String, String> GRUPOS = new HashMap<>(); // cabecera: agrupa por familia
    /**
     * Eight 45-degree sectors clockwise from north; the index into this array comes from the
     * bearing arithmetic in voz.
     */
    private static final String[] CARDINALES = {
            "al norte", "al noreste", "al este", "al sureste",
            "al sur", "al suroeste", "al oeste", "al noroeste"
    };

    static {
        // tipo -> {título natural (para leer), grupo temático (para la cabecera)}
        String[][] t = {
                {"ir_a", "Ir a ubicación", "MOVIMIENTO"},
                {"volver_base", "Volver a base", "MOVIMIENTO"},
                {"mantener_posicion", "Mantener posición", "MOVIMIENTO"},
                {"replegarse", "Replegarse", "SEGURIDAD"},
                {"zona_peligro", "Zona de peligro", "SEGURIDAD"},

                {"punto_control", "Punto de control", "MISIÓN"},
                {"evacuar_zona", "Evacuar zona", "MISIÓN"},
                {"confinar_zona", "Confinar zona", "MISIÓN"},
                {"reconocimiento", "Reconocimiento", "MISIÓN"},
                {"apoyo_equipo", "Apoyo a equipo", "MISIÓN"},
                {"transporte_material", "Transporte de material", "MISIÓN"},

                {"solicitar_informe", "Informe de situación", "INFORMACIÓN"},
                {"mensaje", "Mensaje", "INFORMACIÓN"},
                {"mapa", "Mapa del PMA", "INFORMACIÓN"},
                {"solicitar_video", "Petición de vídeo", "INFORMACIÓN"},
                {"solicitar_foto", "Petición de foto", "INFORMACIÓN"}
        };
        // Each row is {type, title, group}, so both maps always hold the same set of keys.
        for (String[] fila : t) {
            TIPOS.put(fila[0], fila[1]);
            GRUPOS.put(fila[0], fila[2]);
        }
    }

    private TextoOrden() {
    }

    /** Cabecera en mayúsculas: grupo temático + prioridad ("MOVIMIENTO · URGENTE"). */
    static String cabecera(JSONObject ev) {
        // A missing or unknown tipo (optString returns "") falls back to "ORDEN".
        String grupo = GRUPOS.containsKey(ev.optString("tipo")) ? GRUPOS.get(ev.optString("tipo")) : "ORDEN";
        String pri = ev.optString("prioridad");
        // Any unrecognised or missing priority, such as "media", is labelled NORMAL.
        switch (pri) {
            case "critica":
                return grupo + " · CRÍTICA";
            case "alta":
                return grupo + " · URGENTE";
            case "informativa":
                return grupo + " · INFORMATIVA";
            default:
                return grupo + " · NORMAL";
        }
    }

    /** Guión de voz completo. {@code myLoc} puede ser null (sin GPS): se omite la distancia. */
    static String voz(JSONObject ev, boolean simulacro, Location myLoc) {
        StringBuilder s = new StringBuilder();
        if (simulacro) {
            s.append("Simulacro. ");
        }
        String pri = ev.optString("prioridad");
        String intro;
        switch (pri) {
            case "critica":
                intro = "Orden crítica";
                break;
            case "alta":
                intro = "Orden urgente";
                break;
            case "informativa":
                intro = "Aviso";
                break;
            default:
                intro = "Orden";
                break;
        }
        JSONObject emi = ev.optJSONObject("emitidaPor");
        // Any issuer area containing "jefe", in any case, counts as coming from the team leader. A
        // missing emitidaPor is treated as the command post.
        boolean desdeJefe = emi != null && emi.optString("area").toLowerCase(Locale.ROOT).contains("jefe");
        s.append(intro).append(desdeJefe ? " de tu jefe de equipo. " : " del puesto de mando. ");

        // QUÉ es (título natural); si la orden aporta un título propio y distinto, se añade.
        String tProp = ev.optString("titulo").trim();
        String titulo = TIPOS.containsKey(ev.optString("tipo")) ? TIPOS.get(ev.optString("tipo")) : tProp;
        if (!titulo.isEmpty()) s.append(titulo).append(". ");
        // Skips a custom title that only repeats the spoken one. When tipo is unknown, titulo is
        // already the custom title, so it is never read twice.
        if (!tProp.isEmpty() && !tProp.equalsIgnoreCase(titulo)) {
            s.append(sinPunto(tProp)).append(". ");
        }

        // DESTINO: nombre + a qué queda (distancia + orientación si hay posición y lat/lng).
        JSONObject d = ev.optJSONObject("destino");
        if (d != null) {
            String nombre = d.optString("nombre").trim();
            String quedaA = "";
            // Distance is added only when both coordinate keys hold a value (not JSON null) and a
            // position is known; otherwise only the destination name is spoken.
            if (myLoc != null && !d.isNull("lat") && !d.isNull("lng")) {
                float[] res = new float[2];
                Location.distanceBetween(myLoc.getLatitude(), myLoc.getLongitude(), d.optDouble("lat"), d.optDouble("lng"), res);
                float dist = res[0];
                // Within 30 m a direction is meaningless, so no bearing is given.
                if (dist < 30) {
                    quedaA = "aquí mismo";
                } else {
                    // The bearing from distanceBetween can be negative, and this maps it into
                    // 0–360. For example, -100 becomes 260; 260/45 = 5.78 rounds to 6, giving "al
                    // oeste". At 350, the result rounds to 8, and %8 wraps it back to "al norte".
                    float grados = (res[1] + 360f) % 360f;
                    int idx = (int) Math.round(grados / 45.0) % 8;
                    quedaA = "a " + distancia(dist) + " " + CARDINALES[idx];
                }
            }
            // The Destino clause is dropped when both parts are empty, and the comma appears only
            // when both are present.
            if (!nombre.isEmpty() || !quedaA.isEmpty()) {
                s.append("Destino: ").append(nombre)
                        .append(nombre.isEmpty() || quedaA.isEmpty() ? "" : ", ").append(quedaA).append(". ");
            }
        }

        String instr = ev.optString("instrucciones").trim();
        if (!instr.isEmpty()) {
            s.append("Instrucciones: ").append(sinPunto(instr)).append(".");
        }
        // Trim removes the trailing space left by the preceding ". " segments.
        return s.toString().trim();
    }

    /**
     * Below 1 km, rounds to the nearest 10 m: 347 becomes "350 metros". From 1 km up, uses one
     * decimal below 10 km and whole numbers above: 2460 becomes "2,5 kilómetros" and 12600 becomes
     * "13 kilómetros". A decimal comma is used because the text is read aloud in Spanish.
     */
    private static String distancia(float metros) {
        if (metros < 1000) {
            int m = Math.round(metros / 10f) * 10;
            return m + " metros";
        }
        float km = metros / 1000f;
        String k = km < 10 ? String.format(Locale.ROOT, "%.1f", km) : String.valueOf(Math.round(km));
        return k.replace('.', ',') + " kilómetros";
    }

    /**
     * Removes one trailing dot so the ". " the caller appends does not double the full stop.
     */
    private static String sinPunto(String t) {
        return t.endsWith(".") ? t.substring(0, t.length() - 1) : t;
    }
}
