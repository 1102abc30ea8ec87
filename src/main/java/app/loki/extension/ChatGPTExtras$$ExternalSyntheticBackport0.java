/*
 * Closes an arbitrary resource by its type: closeResource calls close, recycle or release as the
 * type requires, hands executors to shutdownAndAwait, and sends any other type to
 * rejectUnsupported, which throws IllegalArgumentException.
 */
package app.loki.extension;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ChatGPTExtras$$ExternalSyntheticBackport0 {
  public static void closeResource(Object r) throws Exception {
    // AutoCloseable is tested first, so a resource that implements it is closed through close()
    // even when it also matches a later type.
    if (r instanceof AutoCloseable) {
      ((AutoCloseable) r).close();
    } else if (r instanceof ExecutorService) {
      shutdownAndAwait((ExecutorService) r);
    } else if (r instanceof TypedArray) {
      ((TypedArray) r).recycle();
    } else if (r instanceof MediaMetadataRetriever) {
      ((MediaMetadataRetriever) r).release();
    } else if (r instanceof MediaDrm) {
      ((MediaDrm) r).release();
    } else if (r instanceof DrmManagerClient) {
      ((DrmManagerClient) r).release();
    } else if (r instanceof ContentProviderClient) {
      ((ContentProviderClient) r).release();
    } else {
      rejectUnsupported(r);
    }
  }
  public static void shutdownAndAwait(ExecutorService es) {
    // above API 23 the common pool is left running
    if (Build.VERSION.SDK_INT > 23 && es == ForkJoinPool.commonPool()) {
      return;
    }
    // Waits in one-day slices until the executor terminates; the first interrupt switches to
    // shutdownNow, later ones are ignored, and the thread's interrupt flag is restored before
    // returning.
    boolean terminated = es.isTerminated();
    if (!terminated) {
      es.shutdown();
      boolean interrupted = false;
      while (!terminated) {
        try {
          terminated = es.awaitTermination( 1L, TimeUnit.DAYS);
        } catch (InterruptedException e) {
          if (!interrupted) {
            es.shutdownNow();
            interrupted = true;
          }
        }
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }
  public static void rejectUnsupported(Object r) {
    throw new IllegalArgumentException();
  }
}
