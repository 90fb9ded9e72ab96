/*
 * Alerts the field phone to an incoming order: one shared instance vibrates, beeps or loops the
 * system alarm sound, then reads the order aloud, and can then open a listening window whose
 * outcome goes to OrionPlugin.avisarVoz. Public calls take the instance lock to update the active
 * key, the listening flag and the token. They then post all audio, speech and vibration work to
 * the main looper. Every delayed task carries the current token, so parar cancels a whole alert
 * cycle with one removeCallbacksAndMessages. A set of confirmed keys, pruned by olvidarSalvo, is
 * kept alongside.
 */
package net.telmefen.comacon.campo;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Alarma de una orden entrante en el móvil de campo: vibra, pita o hace
 * sonar el tono de alarma del sistema y lee el texto en voz alta. Si se
 * pide, tras la lectura escucha la respuesta y la devuelve a Orión.
 */
final class AlarmaOrden {

    private static final String TAG = "AlarmaOrden";
    private static final long ESCUCHA_MS = 5000L;

    private static AlarmaOrden instancia;

    /**
     * Media, speech and vibration objects are only touched from tasks posted to this handler, so
     * they need no lock of their own.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Context ctx;
    private TextToSpeech tts;
    private boolean ttsListo = false;
    /**
     * There is a single slot, so if several texts arrive before the engine is ready, only the last
     * one is read once it is.
     */
    private String pendienteDeLeer;
    private ToneGenerator tonos;
    private MediaPlayer alarma;
    private String actual;
    /**
     * Tags every delayed task of the current alert. It is replaced on each new alert and cleared
     * by parar, so the old alert's tasks can be removed together.
     */
    private Object turno;
    private boolean recoger = false;
    // Claves de las órdenes ya confirmadas.
    private final Set<String> confirmadas = Collections.synchronizedSet(new HashSet<>());

    private AlarmaOrden(Context ctx) {
        this.ctx = ctx;
        // The init callback is moved onto the main looper so that ttsListo and pendienteDeLeer
        // only change there, the same place where leer reads them.
        tts = new TextToSpeech(ctx, estado -> main.post(() -> {
            if (estado != TextToSpeech.SUCCESS) return;
            // Falls back from Spain Spanish to generic Spanish when the regional voice data is
            // missing or unsupported.
            int idioma = tts.setLanguage(new Locale("es", "ES"));
            if (idioma == TextToSpeech.LANG_MISSING_DATA || idioma == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(new Locale("es"));
            }
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String uid) {}

                @Override public void onDone(String uid) {
                    main.post(() -> trasLeer(uid));
                }

                @Override public void onError(String uid) {
                    // A speech error only resumes the paused alarm; it never starts listening.
                    main.post(() -> reanudarAlarma());
                }
            });
            ttsListo = true;
            String pendiente = pendienteDeLeer;
            if (pendiente != null) {
                pendienteDeLeer = null;
                leer(pendiente);
            }
        }));
    }

    static synchronized AlarmaOrden de(Context context) {
        if (instancia == null) {
            instancia = new AlarmaOrden(context.getApplicationContext());
        }
        return instancia;
    }

    synchronized String sonando() {
        return actual;
    }

    void confirmar(String clave) {
        confirmadas.add(clave);
    }

    boolean confirmada(String clave) {
        return confirmadas.contains(clave);
    }

    void olvidarSalvo(Set<String> vigentes) {
        // Keeps only the confirmations whose keys are still in vigentes; an empty set clears them
        // all.
        confirmadas.retainAll(vigentes);
    }

    // ─── Métodos de patrones ─────────────────────────────────────────────────

    synchronized void sonar(String clave, String tono, boolean persistente,
                            String voz, long intervaloVozMs) {
        sonar(clave, tono, persistente, voz, intervaloVozMs, false);
    }

    synchronized void sonar(String clave, String tono, boolean persistente,
                            String voz, long intervaloVozMs, boolean recoger) {
        // Repeating the key that is already sounding restarts nothing, and it can turn listening
        // on but never off.
        if (clave.equals(actual)) {
            // Ya está sonando: sólo se puede activar la escucha.
            if (recoger) this.recoger = true;
            return;
        }
        // Stops the previous alert and cancels its tasks before the new token exists, so none of
        // them leak into this alert.
        parar(null);
        actual = clave;
        this.recoger = recoger;
        final Object t = turno = new Object();
        main.post(() -> {
            // Persistent alerts use 700 ms pulses with 400 ms gaps and a 1200 ms rest, looped.
            // tono3 gives three 300 ms pulses once. Anything else gives a single 300 ms pulse.
            long[] patron = persistente
                    ? new long[] {0, 700, 400, 700, 400, 700, 1200}
                    : "tono3".equals(tono)
                    ? new long[] {0, 300, 200, 300, 200, 300}
                    : new long[] {0, 300};
            vibrar(patron, persistente);
            if ("alarma".equals(tono)) {
                empezarAlarma();
            } else {
                pitar(tono, t);
            }
            if (voz != null && !voz.isEmpty()) {
                // The first reading waits 2500 ms after the looping alarm starts, or 1400 ms after
                // beeps.
                despues(() -> leer(voz), t, "alarma".equals(tono) ? 2500 : 1400);
                if (persistente && intervaloVozMs > 0) {
                    // Recordatorio: mientras siga sonando, el texto insiste.
                    despues(new Runnable() {
                        @Override public void run() {
                            leer(voz);
                            despues(this, t, intervaloVozMs);
                        }
                    }, t, intervaloVozMs);
                }
            }
        });
    }

    /** Para la alarma; con clave, sólo si es la que está sonando. */
    synchronized void parar(String clave) {
        // A key that is not the one sounding makes this a no-op, so a late stop for an old order
        // cannot silence a newer one.
        if (clave != null && !clave.equals(actual)) return;
        actual = null;
        recoger = false;
        final Object t = turno;
        turno = null;
        main.post(() -> {
            // The null check matters because removeCallbacksAndMessages(null) would drop every
            // pending task on the handler, including the next alert's.
            if (t != null) main.removeCallbacksAndMessages(t);
            if (alarma != null) {
                try {
                    alarma.stop();
                } catch (IllegalStateException ignorar) {
                    // no llegó a arrancar
                }
                alarma.release();
                alarma = null;
            }
            if (tonos != null) {
                tonos.release();
                tonos = null;
            }
            if (tts != null) tts.stop();
            Vibrator vibrator = vibrador();
            if (vibrator != null) vibrator.cancel();
        });
    }

    /** Vibración corta, fuera del ciclo de la alarma. */
    void vibrarCorto(long ms) {
        main.post(() -> vibrar(new long[] {0, ms}, false));
    }

    private void empezarAlarma() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            alarma = new MediaPlayer();
            alarma.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            alarma.setDataSource(ctx, uri);
            // Loops until parar stops and releases it; leer pauses it and reanudarAlarma restarts
            // it.
            alarma.setLooping(true);
            alarma.prepare();
            alarma.start();
        } catch (Exception e) {
            Log.w(TAG, "Sin tono de alarma del sistema: pitidos", e);
            if (alarma != null) {
                alarma.release();
                alarma = null;
            }
            // The fallback beeps carry the current token, so parar still cancels them.
            pitar("tono3", turno);
        }
    }

    private void despues(Runnable r, Object turno, long ms) {
        main.postAtTime(r, turno, SystemClock.uptimeMillis() + ms);
    }

    private void pitar(String tipo, Object turno) {
        boolean suave = "suave".equals(tipo);
        int veces = "tono3".equals(tipo) ? 3 : 1;
        int tono = suave ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        int pausa = 450;
        try {
            // Canal de ALARMA salvo para el tono suave.
            int canal = suave ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_ALARM;
            tonos = new ToneGenerator(canal, suave ? 60 : ToneGenerator.MAX_VOLUME);
            final ToneGenerator t = tonos;
            for (int i = 0; i < veces; i++) {
                // Beeps start at 0, 450 and 900 ms and last 300 ms each. The identity check skips
                // a beep once parar or a newer alert has released or replaced the generator.
                despues(() -> { if (t == tonos) t.startTone(tono, 300); }, turno, i * pausa);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No se ha podido pitar", e);
        }
    }

    // ─── Voz ────────────────────────────────────────────────────────────────

    private void leer(String texto) {
        if (!ttsListo) {
            pendienteDeLeer = texto;
            return;
        }
        // La alarma calla mientras se lee; al acabar (onDone) se reanuda.
        if (alarma != null && alarma.isPlaying()) alarma.pause();
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        // QUEUE_FLUSH cuts off any speech in progress. trasLeer checks the id "orden" to decide
        // whether to listen.
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, params, "orden");
    }

    /** Locución acabada: la alarma vuelve a sonar y, si hay escucha, oye. */
    private void trasLeer(String uid) {
        final String clave;
        synchronized (this) {
            // Only an order reading with listening on yields a key. "eco" readings from decir, and
            // readings that end after parar, just resume the alarm.
            clave = ("orden".equals(uid) && recoger) ? actual : null;
        }
        if (clave == null) {
            reanudarAlarma();
            return;
        }
        Vibrator vibrator = vibrador();
        if (vibrator != null) vibrator.cancel(); // el aparato calla mientras se escucha
        // The key is captured first, so the reply is reported for the order that was read. The
        // alarm resumes 600 ms after the outcome arrives.
        Escucha.escuchar(ctx, ESCUCHA_MS, (hipotesis, confianzas) -> {
            OrionPlugin.avisarVoz(clave, hipotesis, confianzas);
            main.postDelayed(this::reanudarAlarma, 600);
        });
    }

    /** Lee un aviso propio en voz alta, cortando lo que se esté diciendo. */
    void decir(String texto) {
        main.post(() -> {
            // Unlike leer, nothing is kept while the engine is starting; the text is simply
            // dropped.
            if (!ttsListo) return;
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, params, "eco");
        });
    }

    private void reanudarAlarma() {
        // Resumes only while an alert is active, so a reading that ends after parar does not
        // restart the sound.
        if (alarma != null && actual != null && !alarma.isPlaying()) {
            try {
                alarma.start();
            } catch (IllegalStateException ignorar) {
                // liberada entre medias: no hay nada que reanudar
            }
        }
    }

    // ─── Vibración ──────────────────────────────────────────────────────────

    private Vibrator vibrador() {
        return (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void vibrar(long[] patron, boolean repetir) {
        Vibrator vibrator = vibrador();
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of 0 loops the whole pattern until it is cancelled; -1 plays it once.
            vibrator.vibrate(VibrationEffect.createWaveform(patron, repetir ? 0 : -1));
        } else {
            vibrator.vibrate(patron, repetir ? 0 : -1);
        }
    }
}
