/*
 * Drives the Orion plugin's alarm methods through the bridge of a Robolectric-built MainActivity,
 * then checks the ringing, vibration, speech and listening that follow. Every call goes through
 * llamar, which asserts it resolved and then lets sistema deliver the work it queued. Time moves
 * with sistema.avanzar. The speech engine only counts as started once vozLista fires its init
 * callback. Listening results reach the test as `voz` events gathered in voces, so an empty list
 * means no listening ended in an answer.
 */
package net.telmefen.comacon.campo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.telmefen.comacon.cecovi.ServidorCecovi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

/** La alarma de las órdenes desde la página: confirmar, prueba, respuesta de voz, decir y vibrar. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.telmefen.comacon.campo")
public class AlarmaTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Shared by each test; cerrar shuts it down after every test so no timer or player leaks into
   * the next one.
   */
  private final Sistema sistema = new Sistema();
  /**
   * Every `voz` event the page would receive; tests count its entries to tell how many answers
   * were sent.
   */
  private final List<JSObject> voces = new ArrayList<>();
  private MainActivity actividad;
  private Bridge bridge;

  @Before
  public void abrir() {
    actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = actividad.getBridge();
    bridge.addEventListener("Orion", "voz", voces::add);
  }

  @After
  public void cerrar() {
    sistema.apagar();
  }

  private void llamar(String metodo, String json) throws Exception {
    // Fails at once if the plugin rejects the call or leaves it pending; entregar then runs what
    // the call queued, so the next assertions see its effects.
    assertTrue(bridge.callPluginMethod("Orion", metodo, new JSObject(json)).isResolved());
    sistema.entregar();
  }

  private ShadowTextToSpeech voz() {
    // Always the most recently created speech engine, which is the one the alarm speaks through
    // once the activity or AlarmaOrden.de has made it.
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  /** El motor de voz termina de arrancar. */
  private void vozLista() {
    // Reporting SUCCESS is what marks the engine ready; before this, text passed to decir is not
    // spoken.
    voz().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    sistema.entregar();
  }


  private ShadowVibrator vibrador() {
    return shadowOf(app.getSystemService(Vibrator.class));
  }

  @Test
  public void confirmarCallaLaOrdenYElServicioNoVuelveASonarla() throws Exception {
    ServidorCecovi servidor = new ServidorCecovi();
    try {
      servidor.emergencia("inc-1");
      servidor.miembro("inc-1", "m1", "campo-1", "orion-1");
      servidor.emitir("inc-1", new JSONObject("{id:'o1', prioridad:'critica', tipo:'evacuar_zona'}"));
      // Reopening the activity with EXTRA_ORDEN makes it show over the lock screen, which
      // confirmar must undo later.
      actividad.onNewIntent(actividad.getIntent().putExtra(EnServicioService.EXTRA_ORDEN, "o1"));
      assertTrue(shadowOf(actividad).getShowWhenLocked());
      // The session holds only what polling needs; starting the service polls at once, and o1, a
      // critical order, begins ringing.
      llamar("arrancar", "{slug:'inc-1', tokenCampo:'campo-1', tokenOrion:'orion-1', cecovi:'"
        + servidor.url() + "'}");
      assertEquals("o1", AlarmaOrden.de(app).sonando());
      assertTrue(vibrador().isVibrating());
      // Repeat 0 means the vibration pattern loops from its first entry until cancelled.
      assertEquals(0, vibrador().getRepeat());

      llamar("confirmar", "{id:'o1'}");
      assertNull(AlarmaOrden.de(app).sonando());
      // The first player created is the one ringing o1; confirmar must leave it stopped.
      assertFalse(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
      assertTrue(vibrador().isCancelled());
      assertFalse(shadowOf(actividad).getShowWhenLocked());
      assertFalse(shadowOf(actividad).getTurnScreenOn());
      // Six minutes of polling pass while o1 is still on the server; it neither rings again nor
      // gets a second player, so confirmar's mark outlasts the service's later cycles.
      sistema.avanzar(6 * 60000);
      assertNull(AlarmaOrden.de(app).sonando());
      assertEquals(1, sistema.reproductores.size());
    } finally {
      sistema.apagar();
      servidor.parar();
    }
  }

  @Test
  public void laAlarmaDePruebaSuenaLeeYReleeHastaConfirmarla() throws Exception {
    // persistente with tono alarma gives a looping player, and intervaloVozMs 20000 rereads the
    // text every 20 s until the alarm is confirmed.
    llamar("sonar", "{clave:'prueba', tono:'alarma', persistente:true, voz:'Esto es una prueba',"
      + " intervaloVozMs:20000}");
    vozLista();
    assertTrue(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
    assertTrue(sistema.reproductores.get(0).isLooping());
    assertArrayEquals(new long[] { 0, 700, 400, 700, 400, 700, 1200 }, vibrador().getPattern());
    assertEquals(0, vibrador().getRepeat());
    sistema.avanzar(2400);
    assertNull(voz().getLastSpokenText());
    // The reading starts at 2.5 s: nothing was spoken after 2400 ms, so the last 100 ms are moved
    // by hand and only one main-looper task runs, showing the player paused while speaking before
    // entregar ends the utterance.
    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
    ShadowLooper.shadowMainLooper().runOneTask(); // a los 2,5 s se lee, y la alarma calla
    assertEquals("Esto es una prueba", voz().getLastSpokenText());
    assertFalse(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
    sistema.entregar(); // termina la lectura
    assertTrue(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
    // Twenty seconds later the text is read a second time.
    sistema.avanzar(20000);
    assertEquals(2, voz().getSpokenTextList().size());

    llamar("confirmar", "{id:'prueba'}");
    assertFalse(shadowOf(sistema.reproductores.get(0)).isReallyPlaying());
    assertTrue(vibrador().isCancelled());
    sistema.avanzar(60000);
    // After confirmar, a further minute brings no more readings, so the reread timer was cancelled
    // with the sound.
    assertEquals(2, voz().getSpokenTextList().size());
    // recoger was never set, so no listening and no `voz` event follows the readings.
    assertTrue(voces.isEmpty());
  }

  private void conReconocedor() {
    // Registers a service answering RecognitionService.SERVICE_INTERFACE so that a speech
    // recogniser counts as available; until this runs the recogniser case gets none.
    ComponentName cn = new ComponentName("com.example.voz", "com.example.voz.Reconocedor");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
    shadowOf(app.getPackageManager()).addIntentFilterForService(cn,
      new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /** Suena la orden con escucha y se lee: la app se pone a escuchar (o no puede). */
  private void sonarYLeer(String clave) throws Exception {
    llamar("sonar", "{clave:'" + clave + "', tono:'tono1', voz:'Orden del puesto de mando'}");
    // Same clave as the alarm already ringing, so the tone and text are left alone and only
    // listening is switched on.
    llamar("sonar", "{clave:'" + clave + "', recoger:true}"); // la misma: solo activa la escucha
    sistema.avanzar(1400); // se lee y, al acabar, se escucha
  }

  private JSObject ultimaVoz() {
    return voces.get(voces.size() - 1);
  }

  @Test
  public void conEscuchaTrasLeerSeOyeUnaVezYLaPaginaRecibeLasHipotesis() throws Exception {
    // Creating the alarm first makes its speech engine the latest instance, so vozLista readies it
    // before any order rings.
    AlarmaOrden.de(app);
    vozLista();
    sonarYLeer("o1"); // sin permiso de micrófono
    assertEquals("o1", ultimaVoz().getString("clave"));
    // Without microphone permission listening cannot start, yet the page still gets a `voz` event
    // for o1 with no hypotheses.
    assertEquals(0, ultimaVoz().getJSONArray("hipotesis").length());

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    sonarYLeer("o2"); // sin reconocedor
    assertEquals(0, ultimaVoz().getJSONArray("hipotesis").length());
    // The missing recogniser also ends in an empty answer, the second event.
    assertEquals(2, voces.size());

    conReconocedor();
    sonarYLeer("o3");
    ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    // The recogniser is asked for Spanish as spoken in Spain.
    assertEquals("es-ES", sr.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    Bundle resultados = new Bundle();
    resultados.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
      new ArrayList<>(List.of("recibido", "recibida")));
    resultados.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.9f, 0.4f });
    sr.triggerOnResults(resultados);
    sistema.entregar();
    assertEquals("o3", ultimaVoz().getString("clave"));
    assertEquals("recibido", ultimaVoz().getJSONArray("hipotesis").getString(0));
    // Confidences keep the order of the hypotheses: the second, 0.4f, matches "recibida".
    assertEquals(0.4, ultimaVoz().getJSONArray("confianzas").getDouble(1), 1e-6);
    assertTrue(sr.isDestroyed());
    // The recogniser was destroyed after its result, so six more seconds bring no timeout answer
    // and the count stays at three.
    sistema.avanzar(6000);
    assertEquals(3, voces.size()); // una sola respuesta

    sonarYLeer("o4");
    // A recognition error is reported as an empty answer for o4.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    sistema.entregar();
    assertEquals("o4", ultimaVoz().getString("clave"));
    assertEquals(0, ultimaVoz().getJSONArray("hipotesis").length());

    sonarYLeer("o5"); // nadie contesta
    // With neither result nor error the listening times out: after 5 s the count is still four,
    // and within 0.8 s more the empty answer for o5 arrives.
    sistema.avanzar(5000);
    assertEquals(4, voces.size());
    sistema.avanzar(800);
    assertEquals("o5", ultimaVoz().getString("clave"));
    assertEquals(0, ultimaVoz().getJSONArray("hipotesis").length());
  }

  @Test
  public void decirLeeCortandoYVibrarVibraUnaVez() throws Exception {
    llamar("vibrar", "{ms:400}");
    // A short vibration is the one-shot pattern {0, ms}; repeat -1 means it does not repeat.
    assertArrayEquals(new long[] { 0, 400 }, vibrador().getPattern());
    assertEquals(-1, vibrador().getRepeat());

    llamar("decir", "{texto:'Se pierde la conexión'}");
    vozLista();
    assertNull(voz().getLastSpokenText()); // con el motor sin arrancar no se guarda
    llamar("decir", "{texto:'Mensaje enviado'}");
    assertEquals("Mensaje enviado", voz().getLastSpokenText());
    // QUEUE_FLUSH cuts off whatever was being spoken instead of waiting behind it.
    assertEquals(TextToSpeech.QUEUE_FLUSH, voz().getQueueMode());
    assertTrue(voces.isEmpty());
  }
}
