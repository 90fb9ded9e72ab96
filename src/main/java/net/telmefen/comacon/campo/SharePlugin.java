/*
 * The Share plugin, registered by MainActivity.
 */
package net.telmefen.comacon.campo;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Puente `Share` (Capacitor). */
@CapacitorPlugin(name = "Share")
public class SharePlugin extends Plugin {}
