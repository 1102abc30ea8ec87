/*
 * Returns TRUE only when the caller equals the context's package name; anything else, including
 * null arguments or a thrown error, gives null, never FALSE.
 */
package app.loki.extension;

import android.content.Context;

/** Trusts a caller that is this app's own package; leaves every other caller undecided. */
public final class GboardSignature {
   private GboardSignature() { }

   public static Boolean trusted(Context context, String caller) {
      try {
         if (context != null && caller != null && context.getPackageName().equals(caller))
            return Boolean.TRUE;
      } catch (Throwable t) {
      }
      return null;
   }
}
