/*
 * Decides when to stop Gboard dictation after silence, using two sources of evidence. The read
 * wrappers pass every microphone read through unchanged. While a session is marked rambler, they
 * also feed the samples to Sound. Sound meters 20 ms high-passed frames against percentile floors
 * and raises talkingNow, which restarts the countdown through talkingFromSound. If no frame has
 * arrived within a second, level() judges talking from recogniser levels against its own floor
 * instead. started() must open each session, because it clears all shared static state. heard()
 * posts one stop runnable on the main looper, and each new sign of talking replaces it.
 */
package app.loki.extension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Gboard dictation auto-stop: stops recording after a chosen number of seconds of silence.
 *
 *  Talking is confirmed from the microphone's own sound (Sound) while that sound flows; otherwise
 *  from the level the recogniser reports, measured against a floor taken from recent levels. Once
 *  talking is confirmed, every new sign of talking restarts the countdown. */
public final class GboardRambler {
   /**
    * Number of recent recogniser levels kept for the floor; the oldest is dropped once the window
    * is full.
    */
   private static final int WINDOW = 48;
   /**
    * The floor is the level at this fraction of the sorted window; with 48 levels that is index
    * (int) 9.6 = 9, the tenth lowest.
    */
   private static final float QUIET_SHARE = 0.2f;
   /**
    * Levels below this never enter the window, so near-zero readings cannot drag the floor down,
    * but they are still tested against it.
    */
   static final int GAP = 5;
   /**
    * A blind session only ends once the floor falls below this, well under the point that started
    * it, so it does not flip back and forth.
    */
   static final int QUIET_FLOOR = 40;
   /**
    * With ABOVE_NOISE 8, any floor above 92 makes talking undetectable (93 + 8 = 101 > 100).
    */
   static final int MAX_LEVEL = 100;
   /**
    * Object handed in by the callers; the stop runs it as a Runnable, and running() inspects it
    * for a flag.
    */
   private static volatile Object sessionTimer;
   private static volatile boolean sessionRambler;
   private static volatile boolean micRambler;
   /**
    * No countdown is armed until this is true; started() clears it each session.
    */
   private static volatile boolean spoken;
   private static boolean waitingLogged;
   private static boolean waitingLoud;
   private static volatile long micReads, micBytes, micLoggedAt;

   /** Counts microphone reads and logs a summary every five seconds. */
   private static void mic(int read) {
      // Zero or negative results (AudioRecord error codes) are neither counted nor metered.
      if (read <= 0) return;
      micReads++;
      micBytes += read;
      // Copied only so the periodic log shows the session flag.
      micRambler = sessionRambler;
      long now = SystemClock.uptimeMillis();
      // The first counted read starts the five-second log window.
      if (micLoggedAt == 0) micLoggedAt = now;
      if (now - micLoggedAt >= 5_000) {
         LokiLog.debug("gboard rambler mic: " + micReads + " reads, " + (micBytes / 1024) + " KB in "
               + (now - micLoggedAt) / 1_000 + " s, rambler=" + micRambler);
         micReads = 0;
         micBytes = 0;
         micLoggedAt = now;
      }
   }

   /**
    * Every overload returns AudioRecord's own result untouched, and errors from Sound are caught
    * and handed to fail(), so metering can never change or break what Gboard records.
    */
   public static int read(android.media.AudioRecord a, byte[] b, int o, int n) {
      int got = a.read(b, o, n);
      mic(got);
      // Metering runs only once remember() has marked the session as rambler.
      if (got > 0 && sessionRambler) try {
         Sound.bytes(a, b, o, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   public static int read(android.media.AudioRecord a, byte[] b, int o, int n, int timeoutMs) {
      int got = a.read(b, o, n, timeoutMs);
      mic(got);
      if (got > 0 && sessionRambler) try {
         Sound.bytes(a, b, o, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   public static int read(android.media.AudioRecord a, short[] b, int o, int n) {
      int got = a.read(b, o, n);
      mic(got);
      if (got > 0 && sessionRambler) try {
         Sound.shorts(a, b, o, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   public static int read(android.media.AudioRecord a, short[] b, int o, int n, int timeoutMs) {
      int got = a.read(b, o, n, timeoutMs);
      mic(got);
      if (got > 0 && sessionRambler) try {
         Sound.shorts(a, b, o, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   /**
    * Here got counts floats, so Sound.floats gets a sample count, not a byte count.
    */
   public static int read(android.media.AudioRecord a, float[] b, int o, int n, int timeoutMs) {
      int got = a.read(b, o, n, timeoutMs);
      mic(got);
      if (got > 0 && sessionRambler) try {
         Sound.floats(a, b, o, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   /**
    * Sound.buffer reads absolute indexes from 0, so the buffer's position is neither used nor
    * moved.
    */
   public static int read(android.media.AudioRecord a, java.nio.ByteBuffer b, int n) {
      int got = a.read(b, n);
      mic(got);
      if (got > 0 && sessionRambler) try {
         Sound.buffer(a, b, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   public static int read(android.media.AudioRecord a, java.nio.ByteBuffer b, int n, int timeoutMs) {
      int got = a.read(b, n, timeoutMs);
      mic(got);
      if (got > 0 && sessionRambler) try {
         Sound.buffer(a, b, got);
      } catch (Throwable t) {
         Sound.fail(t);
      }
      return got;
   }

   private static boolean soundFlowing() {
      // Sound sets heardAt on every finished 20 ms frame; before any frame it is 0, so this is
      // false and level() falls back to recogniser levels.
      return SystemClock.uptimeMillis() - Sound.heardAt < 1_000;
   }

   /** The microphone just reported talking: restart the countdown of the current session. */
   static void talkingFromSound() {
      // The volatile field is read once so the null check and the call use the same timer.
      Object timer = sessionTimer;
      if (sessionRambler && timer != null) {
         spoken = true;
         heard(timer, true);
      }
   }

   private static void remember(Object timer, boolean rambler) {
      // A null timer keeps the stored one, while the rambler flag is always overwritten.
      if (timer != null) sessionTimer = timer;
      sessionRambler = rambler;
   }

   /** The recogniser just started hearing speech, which confirms talking for this session. */
   public static void recognizing(Object timer, boolean rambler) {
      remember(timer, rambler);
      if (!rambler) return;
      LokiLog.debug("gboard rambler speech started (recogniser" + (Sound.quietRoom() ? "" : ", loud room") + ")");
      spoken = true;
      // heard() arms or restarts the countdown now that spoken is set.
      heard(timer, true);
   }

   /** Gboard is about to start listening: drop any countdown and start the session afresh. */
   public static synchronized void started() {
      // Any stop left from an earlier session is cancelled before the state is cleared.
      Runnable old = pending;
      if (old != null) MAIN.removeCallbacks(old);
      pending = null;
      logged = 0;
      // -1 means no floor yet, so level() reports no talking until a level of at least GAP
      // arrives.
      floor = -1f;
      recent.clear();
      lastLevelAt = 0;
      blindSession = false;
      sessionTimer = null;
      sessionRambler = false;
      spoken = false;
      waitingLogged = false;
      waitingLoud = false;
      // The Sound history is cleared lazily on the next metered read, inside Sound's own lock.
      Sound.resetRequested = true;
      LokiAudio.start();
   }

   /** A dictation session is ending; only logged. */
   public static void ended(String reason) {
      String name = reason;
      LokiLog.debug("gboard rambler session ended (" + name + ")");
   }

   public static void paused() {
      if (sessionRambler) LokiLog.debug("gboard rambler recogniser paused (end of speech)");
   }

   private static final long LISTENING_GAP_MS = 1_500;
   private static final java.util.ArrayDeque<Integer> recent = new java.util.ArrayDeque<>();
   private static float floor = -1f;
   private static int logged;
   private static long lastLevelAt;
   /** How far above the floor a level has to be to count as talking. */
   static final int ABOVE_NOISE = 8;
   private static boolean blindSession;

   public static synchronized void level(Object timer, boolean rambler, int level) {
      try {
         remember(timer, rambler);
         if (!rambler) return;
         lastLevelAt = SystemClock.uptimeMillis();
         // When microphone frames arrived within the last second, they decide talking; here the
         // level is only used to log a loud room once per session.
         if (soundFlowing()) {
            if (!spoken && !waitingLoud && !Sound.quietRoom()) {
               waitingLoud = true;
               LokiLog.debug("gboard rambler loud room: auto-stop waits for the microphone to confirm talking");
            }
            return;
         }
         if (level >= GAP) {
            recent.addLast(level);
            if (recent.size() > WINDOW) recent.removeFirst();
            int size = recent.size();
            int[] copy = new int[size];
            int i = 0;
            for (int x : recent) copy[i++] = x;
            java.util.Arrays.sort(copy);
            // Example: a window of 10 levels gives index min(9, 2) = 2, the third lowest; a single
            // level gives index 0, that level itself.
            floor = copy[Math.min(size - 1, (int)(size * QUIET_SHARE))];
         }
         // Example: with floor 12, level 20 counts as talking and level 19 does not.
         boolean talking = floor >= 0 && level >= floor + ABOVE_NOISE;
         // This is checked on every call, so a floor that climbs past 92 blinds the session even
         // after talking was confirmed.
         if (floor + ABOVE_NOISE > MAX_LEVEL) {
            // The floor is so high that no level can stand above it: talking cannot be told apart.
            blindSession = true;
         } else if (blindSession && floor >= 0 && floor < QUIET_FLOOR) {
            blindSession = false;
            LokiLog.debug("gboard rambler noise dropped (floor " + (int) floor + "): auto-stop back on");
         }
         // Logs the first 30 calls, then every 16th until 400; started() resets the count.
         int pass = logged++;
         if (pass < 400 && (pass < 30 || pass % 16 == 0))
         LokiLog.debug("gboard rambler level " + level + " floor " + (int) floor + (talking ? " talking" : "")
               + (blindSession ? " (level stuck high: auto-stop paused)" : "") + " (no microphone sound: using level)");
         if (blindSession) { // a meter that never moves says nothing about speech
            Runnable old = pending;
            // Cancelling here means a blind session can never stop dictation through an old
            // countdown.
            if (old != null) MAIN.removeCallbacks(old);
            pending = null;
            return;
         }
         if (talking) {
            spoken = true;
            // Every talking level restarts the countdown from its full length.
            heard(timer, true);
         }
      } catch (Throwable t) {
         LokiLog.error(null, "Rambler auto-stop failed", t);
      }
   }

   private static Runnable pending;

   /** Talking was heard: (re)start the countdown that stops the session after the chosen silence. */
   public static synchronized void heard(Object timer, boolean rambler) {
      try {
         remember(timer, rambler);
         // The timer must be a Runnable, because the stop runs it.
         if (!rambler || !(timer instanceof Runnable)) return;
         if (!spoken) { // no countdown until talking is confirmed
            if (!waitingLogged) {
               waitingLogged = true;
               LokiLog.debug("gboard rambler waiting for the microphone to confirm talking");
            }
            return;
         }
         // The preference is reread on every restart, so a changed choice applies to the next
         // countdown; 0 or a missing context means off.
         final int seconds = seconds(LokiLog.application());
         if (seconds <= 0) return;
         Runnable old = pending;
         // Only the newest countdown may survive; each sign of talking pushes the stop back.
         if (old != null) MAIN.removeCallbacks(old);
         // A one-element array lets the lambda compare itself with pending, which a plain local
         // could not do.
         final Runnable[] stop = new Runnable[1];
         stop[0] = () -> {
            synchronized (GboardRambler.class) {
               // A countdown that was replaced by a newer one or cleared by started() or a blind
               // session does nothing.
               if (pending != stop[0]) return;
               pending = null;
               // Checked under the class lock, so a countdown from a finished dictation stops
               // nothing.
               if (!running(timer)) { // dictation ended while the countdown was running
                  LokiLog.debug("gboard rambler countdown ended after the session; nothing to stop");
                  return;
               }
            }
            LokiLog.debug("gboard rambler stopped after " + seconds + " s of silence (time-out "
                  + (running(timer) ? "armed" : "idle") + ")");
            LokiAudio.end();
            // The session's own runnable does the stopping, on a fresh thread rather than the main
            // looper.
            new Thread((Runnable) timer, "loki-rambler-stop").start();
         };
         pending = stop[0];
         // The long multiply keeps the delay in milliseconds; for example 20 gives 20000 ms.
         MAIN.postDelayed(stop[0], seconds * 1_000L);
      } catch (Throwable t) {
         LokiLog.error(null, "Rambler auto-stop failed", t);
      }
   }

   private static final Handler MAIN = new Handler(Looper.getMainLooper());

   /** Reads the session's first AtomicBoolean field as its running flag. */
   private static boolean running(Object timer) {
      try {
         // Uses whichever AtomicBoolean field getDeclaredFields lists first.
         for (java.lang.reflect.Field f : timer.getClass().getDeclaredFields()) {
            if (f.getType() == java.util.concurrent.atomic.AtomicBoolean.class) {
               f.setAccessible(true);
               return ((java.util.concurrent.atomic.AtomicBoolean) f.get(timer)).get();
            }
         }
      } catch (Throwable ignored) {
      }
      // A missing field or a reflection failure lets the stop go ahead.
      return true; // unknown: assume still running
   }

   public static int seconds(Context context) {
      if (context == null) return 0;
      // An unset preference reads as 0, which heard() treats as off.
      return LokiPrefs.store(context).getInt(SECONDS, 0);
   }

   public static void setSeconds(Context context, int value) {
      LokiPrefs.store(context).edit().putInt(SECONDS, value).apply();
   }

   public static String label(int value) {
      // Example: 5 gives "5 seconds of silence"; 0 or less gives "Off".
      return value <= 0 ? "Off" : value + " seconds of silence";
   }

   /** Preference key for the seconds of silence before stopping; 0 is off. */
   public static final String SECONDS = "gboard_rambler_stop";
   /**
    * 0 is the off choice; the rest are seconds of silence.
    */
   public static final int[] CHOICES = { 0, 3, 5, 10, 20 };

   private GboardRambler() { }

   /** Reads the microphone sound itself and reports when it sounds like talking. */
   static final class Sound {
      /** Noise above this makes the room count as loud. */
      static final float QUIET_ROOM_DB = -45f;

      /** Frames at or below this are silence. */
      static final float SILENT_DB = -75f;

      /** Samples gathered so far in the current frame. */
      private static int inFrame;
      /** Frames kept for the noise floor: 15 s of 20 ms frames. */
      private static final int FLOOR_FRAMES = 750;
      /**
       * Ring of per-frame dB values; floorAt is the next slot to write and floorCount grows to 750
       * and then stays there.
       */
      private static final float[] floorRing = new float[FLOOR_FRAMES];
      private static int floorAt, floorCount;
      /**
       * Scratch copy that frame() re-sorts on every frame to read percentiles.
       */
      private static final float[] sorted = new float[FLOOR_FRAMES];

      /**
       * channelAt is the position within one interleaved multi-channel sample group.
       */
      private static int channelAt, channels, frameSize;
      /**
       * Sum of squared filtered samples in the frame being built.
       */
      private static double energy;
      /** One-pole 150 Hz high-pass, computed at the rate actually delivered. */
      private static float hpAlpha, hpIn, hpOut;
      /** Recent frames searched for an onset. */
      private static final int ONSET_FRAMES = 25;
      /**
       * Minimum rise in dB over the quietest of the three previous frames for a loud frame to
       * count as an onset.
       */
      private static final float ONSET_DB = 4f;
      /**
       * A frame is loud when it is this far above p10, or NEAR_NOISE_DB above p90.
       */
      static final float ABOVE_NOISE_DB = 8f;
      static final float NEAR_NOISE_DB = 4f;
      /** Loud frames needed among the newest TALK_FRAMES to count as talking. */
      private static final int TALK_NEEDED = 3, TALK_FRAMES = 15;
      /**
       * talkingNow is raised at most once per 250 ms, which limits how often heard() is called.
       */
      private static final long REPORT_EVERY_MS = 250;
      /**
       * Both rings are indexed by frames modulo 25, so together they cover the last 0.5 s.
       */
      private static final boolean[] loud = new boolean[ONSET_FRAMES];
      private static final boolean[] onset = new boolean[ONSET_FRAMES];
      private static int frames;
      /** When a frame was last measured. */
      static volatile long heardAt;
      private static long loggedAt, reportedAt;
      /**
       * It starts true, so the first prepare() clears everything.
       */
      static volatile boolean resetRequested = true;

      private static int rate;

      private static float lastNoise = Float.NaN;

      static boolean quietRoom() {
         // A noise level that has not been measured (NaN) counts as quiet.
         return Float.isNaN(lastNoise) || lastNoise < QUIET_ROOM_DB;
      }
      private static int failures;

      static void fail(Throwable t) {
         // Only the first three failures are logged, and the count is never reset.
         if (failures++ < 3) LokiLog.error(null, "Rambler sound check failed", t);
      }

      private static void prepare(android.media.AudioRecord a) {
         if (resetRequested) {
            resetRequested = false;
            floorCount = floorAt = frames = rate = 0;
            java.util.Arrays.fill(loud, false);
            java.util.Arrays.fill(onset, false);
            // The previous-frame history starts at SILENT_DB, so the first loud frames can count
            // as onsets.
            java.util.Arrays.fill(lastDb, -75f);
            secCount = secLoud = 0;
            lastNoise = Float.NaN;
         }
         int r = a.getSampleRate(), ch = Math.max(1, a.getChannelCount());
         // The filter and framing are rebuilt only when the rate or channel count changes.
         if (r == rate && ch == channels) return;
         // A sample rate of 0 or less is metered as 16 kHz.
         rate = r > 0 ? r : 16000;
         channels = ch;
         // Example: 16000 / 50 = 320 samples per 20 ms frame.
         frameSize = Math.max(1, rate / 50); // 20 ms RMS
         double rc = 1.0 / (2 * Math.PI * 150), dt = 1.0 / rate;
         // alpha = RC / (RC + dt); at 16 kHz, RC ≈ 0.00106 s and dt = 0.0000625 s, giving alpha ≈
         // 0.944.
         hpAlpha = (float) (rc / (dt + rc));
         inFrame = channelAt = 0;
         energy = hpIn = hpOut = 0;
      }

      static void bytes(android.media.AudioRecord a, byte[] b, int o, int n) {
         boolean engaged = false;
         synchronized (Sound.class) {
            prepare(a);
            // Cleared first, so only frames finished during this call can report talking.
            talkingNow = false;
            int end = o + n;
            switch (a.getAudioFormat()) {
            case android.media.AudioFormat.ENCODING_PCM_FLOAT:
               // Little-endian 32-bit floats; trailing bytes that do not make a whole sample are
               // skipped.
               for (int i = o; i + 3 < end; i += 4)
                  sample(Float.intBitsToFloat(
                        (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24));
               break;
            case android.media.AudioFormat.ENCODING_PCM_8BIT:
               // Unsigned 8-bit samples are centred on 128: byte 0 maps to -1.0 and byte 255 to
               // about 0.99.
               for (int i = o; i < end; i++) sample(((b[i] & 0xff) - 128) / 128f);
               break;
            default: // 16-bit little-endian
               for (int i = o; i + 1 < end; i += 2)
                  sample(((short)((b[i] & 0xff) | b[i + 1] << 8)) / 32768f);
               break;
            }
            engaged = talkingNow;
         }
         // Reported outside the Sound lock, since heard() takes the GboardRambler lock.
         if (engaged) talkingFromSound();
      }

      /** Reads the buffer from index 0, up to what was read or its capacity. */
      static void buffer(android.media.AudioRecord a, java.nio.ByteBuffer b, int n) {
         boolean wasTalking = false;
         synchronized (Sound.class) {
            prepare(a);
            talkingNow = false;
            // Reads absolute indexes from 0 and ignores the buffer's position.
            int end = Math.min(n, b.capacity());
            switch (a.getAudioFormat()) {
            case android.media.AudioFormat.ENCODING_PCM_FLOAT:
               for (int i = 0; i + 3 < end; i += 4)
                  sample(Float.intBitsToFloat(
                        (b.get(i) & 0xff) | (b.get(i + 1) & 0xff) << 8 | (b.get(i + 2) & 0xff) << 16 | (b.get(i + 3) & 0xff) << 24));
               break;
            case android.media.AudioFormat.ENCODING_PCM_8BIT:
               for (int i = 0; i < end; i++) sample(((b.get(i) & 0xff) - 128) / 128f);
               break;
            default:
               for (int i = 0; i + 1 < end; i += 2)
                  sample(((short)((b.get(i) & 0xff) | b.get(i + 1) << 8)) / 32768f);
               break;
            }
            wasTalking = talkingNow;
         }
         if (wasTalking) talkingFromSound();
      }

      static void shorts(android.media.AudioRecord a, short[] b, int o, int n) {
         boolean wasTalking = false;
         synchronized (Sound.class) {
            prepare(a);
            talkingNow = false;
            // Dividing by 32768 maps 16-bit samples into [-1, 1).
            for (int i = o; i < o + n; i++) sample(b[i] / 32768f);
            wasTalking = talkingNow;
         }
         if (wasTalking) talkingFromSound();
      }

      static void floats(android.media.AudioRecord a, float[] b, int o, int n) {
         boolean wasTalking = false;
         synchronized (Sound.class) {
            prepare(a);
            talkingNow = false;
            for (int i = o; i < o + n; i++) sample(b[i]);
            wasTalking = talkingNow;
         }
         if (wasTalking) talkingFromSound();
      }

      private static boolean talkingNow;

      private static void sample(float f) {
         // channelAt cycles through 0 to channels-1 across interleaved samples and resets only
         // when prepare() rebuilds the format.
         int c = channelAt++;
         channelAt %= channels;
         if (c != 0) return; // only the first channel is metered
         // One-pole high-pass, y = alpha * (y_prev + x - x_prev), which strips DC and rumble below
         // about 150 Hz before the energy is summed.
         float hp = hpAlpha * (hpOut + f - hpIn);
         hpIn = f;
         hpOut = hp;
         energy += hp * (double) hp;
         if (++inFrame >= frameSize) {
            // Mean power in dB; the 1e-12 term keeps exact silence finite at -120 dB.
            frame((float) (10.0 * Math.log10(energy / inFrame + 1e-12)));
            inFrame = 0;
            energy = 0;
         }
      }

      private static void frame(float db) {
         long now = SystemClock.uptimeMillis();
         heardAt = now;
         floorRing[floorAt] = db;
         floorAt = (floorAt + 1) % FLOOR_FRAMES;
         if (floorCount < FLOOR_FRAMES) floorCount++;
         System.arraycopy(floorRing, 0, sorted, 0, floorCount);
         java.util.Arrays.sort(sorted, 0, floorCount);
         // With 750 frames kept these read indexes 75, 375 and 675; with 10 frames, indexes 1, 5
         // and 9.
         float floor10 = sorted[floorCount / 10];
         lastNoise = floor10;
         float floor50 = sorted[floorCount / 2];
         float floor90 = sorted[Math.min(floorCount - 1, (int)(floorCount * .9f))];
         // Despite its name, this is the minimum of the three previous frames, taken before they
         // shift.
         float meanBefore = Math.min(lastDb[0], Math.min(lastDb[1], lastDb[2]));
         lastDb[2] = lastDb[1]; lastDb[1] = lastDb[0]; lastDb[0] = db;
         int window = frames;
         // No frame can be loud until 25 frames (0.5 s) of floor history exist, or while it is at
         // or below -75 dB.
         boolean loudFrame = db > SILENT_DB && floorCount >= ONSET_FRAMES
               && (db >= floor10 + ABOVE_NOISE_DB || db >= floor90 + NEAR_NOISE_DB);
         loud[window % ONSET_FRAMES] = loudFrame;
         // An onset is a loud frame that rises above the quietest of the three frames before it.
         onset[window % ONSET_FRAMES] = loudFrame && db - meanBefore >= ONSET_DB;
         frames++;
         int count = 0;
         // Counts loud frames among the newest 15 (300 ms); TALK_NEEDED of them are required.
         for (int i = 0; i < Math.min(TALK_FRAMES, frames); i++)
            if (loud[(frames - 1 - i) % ONSET_FRAMES]) count++;
         boolean sawOnset = false;
         // An onset anywhere in the last 25 frames is enough; it need not be among the 15 counted
         // above.
         for (int i = 0; i < Math.min(ONSET_FRAMES, frames); i++) sawOnset |= onset[i];
         boolean talking = count >= TALK_NEEDED && sawOnset;
         if (secCount < sec.length) { sec[secCount++] = db; }
         if (loudFrame) secLoud++;
         // Logs percentiles and the share of loud frames about once a second, then restarts the
         // per-second counts.
         if (now - loggedAt >= 1_000) {
            loggedAt = now;

            LokiLog.debug("gboard rambler sound p10 " + Math.round(floor10) + " p50 " + Math.round(floor50)
                  + " p90 " + Math.round(floor90) + " dB, " + (secCount == 0 ? 0 : secLoud * 100 / secCount)
                  + "% loud" + (talking ? " talking" : "") + " (" + rate + " Hz)");
            secCount = secLoud = 0;
         }
         // Talking stays true for every frame while it lasts, so this throttle is what spaces out
         // the reports.
         if (talking && now - reportedAt >= REPORT_EVERY_MS) {
            reportedAt = now;
            talkingNow = true;
         }
      }
      private static final float[] lastDb = new float[3];
      private static int secCount, secLoud;
      private static final float[] sec = new float[64];

      private Sound() { }
   }

}
