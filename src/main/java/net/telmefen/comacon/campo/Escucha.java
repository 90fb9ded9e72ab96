/*
 * Runs a single speech recognition attempt and reports the hypotheses once through Resultado.
 * escuchar moves onto the main thread, and empezar checks permission and availability, builds a
 * recognizer (on-device when possible) and starts listening in Spanish. A delayed task cuts
 * listening off after espera ms. Every ending path, whether results, an error, a failure to start
 * or the timer, goes through responder, whose shared hecho flag lets only the first one reach the
 * caller and destroys the recognizer.
 */
package net.telmefen.comacon.campo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconocimiento de voz de una sola pasada: escucha una vez y devuelve las
 * hipótesis (o ninguna) por `Resultado`.
 */
final class Escucha {

  private static final String TAG = "OrionEscucha";

  private Escucha() {}

  /**
   * Escucha una vez durante como mucho `espera` ms. Sin permiso de micrófono o
   * sin reconocedor responde con una lista vacía. Usa el reconocedor en el
   * dispositivo si lo hay. `resultado` se llama en el hilo principal, una sola vez.
   */
  static void escuchar(final Context ctx, final long espera, final Resultado resultado) {
    // SpeechRecognizer must be created and used from the main thread, so all the work is posted to
    // the main looper, and the same handler later drives the timer.
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(() -> empezar(ctx.getApplicationContext(), espera, resultado, h));
  }

  private static void empezar(
    final Context ctx,
    final long espera,
    final Resultado resultado,
    final Handler h
  ) {
    // Single-element arrays give the lambdas and the listener shared mutable state: hecho records
    // that an answer was given, and sr holds the recognizer for responder to destroy.
    final boolean[] hecho = { false };
    final SpeechRecognizer[] sr = { null };

    // This is the empty answer shared by every failure path: an empty list and a zero-length
    // confidence array.
    Runnable vacio = () -> responder(hecho, sr, resultado, new ArrayList<>(), new float[0]);

    if (
      ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
      !SpeechRecognizer.isRecognitionAvailable(ctx)
    ) {
      vacio.run();
      return;
    }

    try {
      // The on-device check and factory exist only from API 31, so earlier versions always use the
      // default recognizer.
      final boolean local =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
      sr[0] = local
        ? SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        : SpeechRecognizer.createSpeechRecognizer(ctx);
    } catch (RuntimeException e) {
      Log.w(TAG, "Sin reconocedor de voz", e);
      vacio.run();
      return;
    }

    final SpeechRecognizer recognizer = sr[0];
    recognizer.setRecognitionListener(
      new RecognitionListener() {
        @Override
        public void onResults(final Bundle results) {
          ArrayList<String> hip = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          // Confidence scores may be absent, so the caller can receive hypotheses with an empty
          // confidence array and must not assume both have the same length.
          float[] conf = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
          responder(
            hecho,
            sr,
            resultado,
            hip != null ? hip : new ArrayList<>(),
            conf != null ? conf : new float[0]
          );
        }

        @Override
        public void onError(final int error) {
          // cualquier error (también el silencio) responde sin hipótesis
          vacio.run();
        }

        @Override
        public void onBeginningOfSpeech() {}

        @Override
        public void onBufferReceived(final byte[] buffer) {}

        @Override
        public void onEndOfSpeech() {}

        @Override
        public void onEvent(final int eventType, final Bundle params) {}

        @Override
        public void onPartialResults(final Bundle partialResults) {}

        @Override
        public void onReadyForSpeech(final Bundle params) {}

        @Override
        public void onRmsChanged(final float rmsdB) {}
      }
    );

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
    // silencio tras el que se da la frase por terminada
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L);

    try {
      recognizer.startListening(intent);
    } catch (RuntimeException e) {
      Log.w(TAG, "No se ha podido escuchar", e);
      vacio.run();
      return;
    }

    // Pasado el tiempo de escucha se corta; se deja un margen para los resultados
    h.postDelayed(() -> {
      // For example, with espera 5000 the timer fires at 5 s. If no answer has come yet, listening
      // is stopped and the empty answer is scheduled 800 ms later, at 5.8 s; it is ignored if
      // results arrive in that window.
      if (hecho[0]) {
        return;
      }
      try {
        recognizer.stopListening();
      } catch (RuntimeException ignored) {}
      h.postDelayed(vacio, 800L); // margen para que lleguen los resultados
    }, espera);
  }

  private static void responder(
    final boolean[] hecho,
    final SpeechRecognizer[] sr,
    final Resultado resultado,
    final List<String> hip,
    final float[] conf
  ) {
    // Calls after the first answer return here, so an error after results, or the timer after
    // either, has no effect.
    if (hecho[0]) {
      return;
    }
    hecho[0] = true;
    if (sr[0] != null) {
      // Destroy failures are swallowed so they never keep the caller from getting its answer.
      try { sr[0].destroy(); } catch (RuntimeException ignored) {}
    }
    resultado.oido(hip, conf);
  }

  interface Resultado {
    void oido(List<String> hip, float[] conf);
  }
}
