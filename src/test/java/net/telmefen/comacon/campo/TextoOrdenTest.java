/*
 * Checks the header and spoken text that TextoOrden builds from an order's JSON. Each case pairs
 * an order with its expected string, given from a fixed position.
 */
package net.telmefen.comacon.campo;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Guion de voz y cabecera de una orden. */
@RunWith(RobolectricTestRunner.class)
public class TextoOrdenTest {

  private static JSONObject orden(String json) throws Exception {
    return new JSONObject(json);
  }

  /**
   * Fixed position: degree offsets in the orders below set each expected distance and direction.
   */
  private static Location aqui() {
    Location l = new Location("gps");
    l.setLatitude(40.0);
    l.setLongitude(-3.7);
    return l;
  }

  @Test
  public void laCabeceraJuntaGrupoYPrioridad() throws Exception {
    // Only the order type and priority vary, so the group and priority words that each value maps
    // to are fixed here.
    assertEquals("SEGURIDAD · CRÍTICA", TextoOrden.cabecera(orden("{tipo:'replegarse', prioridad:'critica'}")));
    assertEquals("MISIÓN · URGENTE", TextoOrden.cabecera(orden("{tipo:'evacuar_zona', prioridad:'alta'}")));
    assertEquals("INFORMACIÓN · INFORMATIVA", TextoOrden.cabecera(orden("{tipo:'mapa', prioridad:'informativa'}")));
    assertEquals("ORDEN · NORMAL", TextoOrden.cabecera(orden("{tipo:'otro', prioridad:'media'}")));
  }

  @Test
  public void elGuionDiceQuienQueDondeEInstrucciones() throws Exception {
    // The true argument adds "Simulacro." to the start, and the issuer area "Jefe de Equipo" is
    // spoken as "tu jefe de equipo".
    assertEquals(
      "Simulacro. Orden crítica de tu jefe de equipo. Evacuar zona. Evacuar el barrio norte. "
        + "Instrucciones: Salid por la N-4.",
      TextoOrden.voz(orden("{prioridad:'critica', tipo:'evacuar_zona', emitidaPor:{area:'Jefe de Equipo'},"
        + " titulo:'Evacuar el barrio norte.', instrucciones:'Salid por la N-4.'}"), true, aqui()));

    JSONObject irA = orden("{prioridad:'alta', tipo:'ir_a', titulo:'ir a ubicación', emitidaPor:{area:'PMA'},"
      + " destino:{nombre:'Base Sur', lat:40.0221, lng:-3.7}}");
    // 0.0221 degrees of latitude is about 2.46 km north, which the text gives as "2,5 kilómetros".
    // A title matching the type's label is spoken only once.
    assertEquals("Orden urgente del puesto de mando. Ir a ubicación. Destino: Base Sur, a 2,5 kilómetros al norte.",
      TextoOrden.voz(irA, false, aqui()));
    // With no current position, only the destination name is spoken.
    assertEquals("Orden urgente del puesto de mando. Ir a ubicación. Destino: Base Sur.",
      TextoOrden.voz(irA, false, null));
    irA.getJSONObject("destino").put("lat", JSONObject.NULL).put("lng", JSONObject.NULL);
    assertEquals("Orden urgente del puesto de mando. Ir a ubicación. Destino: Base Sur.",
      TextoOrden.voz(irA, false, aqui()));

    // With no priority there is no adjective, and with no issuer the text still names the command
    // post. At latitude 40, 0.0041 degrees of longitude is about 350 m west.
    assertEquals("Orden del puesto de mando. Punto de control. Destino: a 350 metros al oeste.",
      TextoOrden.voz(orden("{tipo:'punto_control', destino:{lat:40.0, lng:-3.7041}}"), false, aqui()));
    // "informativa" makes it an "Aviso", type "otro" is not spoken, and an offset of about 11 m
    // counts as "aquí mismo".
    assertEquals("Aviso del puesto de mando. Reunión a las 9. Destino: Nave 2, aquí mismo.",
      TextoOrden.voz(orden("{prioridad:'informativa', tipo:'otro', titulo:'Reunión a las 9',"
        + " destino:{nombre:'Nave 2', lat:40.0001, lng:-3.7}}"), false, aqui()));
  }
}
