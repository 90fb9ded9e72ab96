/*
 * The NoteFiles plugin, registered by MainActivity.
 */
package net.telmefen.comacon.campo;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Puente `NoteFiles` (Capacitor). */
@CapacitorPlugin(name = "NoteFiles")
public class NoteFilesPlugin extends Plugin {}
