/*
 * Holds one switch key and reads it through LokiSwitches.imo, passing true as the fallback.
 */
package app.loki.extension;

/** Whether Gboard's voice typing runs silently; on by default. */
public final class GboardVoiceSound {
   public static final String SWITCH = "gboard_silent_voice";

   private GboardVoiceSound() { }

   public static boolean silent() {
      return LokiSwitches.imo(SWITCH, true);
   }
}
