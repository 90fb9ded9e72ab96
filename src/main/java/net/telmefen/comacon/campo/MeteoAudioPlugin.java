/*
 * The MeteoAudio plugin. The download notifications use its launchIntent to open the app when they
 * are tapped.
 */
package net.telmefen.comacon.campo;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Puente `MeteoAudio` (Capacitor). */
@CapacitorPlugin(name = "MeteoAudio")
public class MeteoAudioPlugin extends Plugin {

  /** Abre (o trae al frente) la actividad principal. */
  static Intent launchIntent(Context ctx) {
    return new Intent(ctx, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }
}
