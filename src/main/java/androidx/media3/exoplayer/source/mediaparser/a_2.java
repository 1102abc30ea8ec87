/*
 * Collects static wrappers, each forwarding straight to one framework or library call with no
 * checks of its own. The exception is shutdownAndAwait, the only method with real logic, which
 * shuts an executor down and blocks until it terminates. The methods share no state and may be
 * called in any order.
 */
package androidx.media3.exoplayer.source.mediaparser;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.icu.text.DateFormat;
import android.icu.text.DisplayContext;
import android.icu.util.TimeZone;
import android.media.DrmInitData;
import android.os.Build;
import android.os.LocaleList;
import android.os.UserManager;
import android.view.Display;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;


import com.telsara.app.MainActivity;
import com.telsara.app.ui.LocalPlayerActivity;
import com.telsara.app.ui.ShortsPlayerActivity;
import com.telsara.app.ui.VodPlayerActivity;


import app.channels.FunctionPredicate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public abstract class a_2 {
    /**
     * Returns true only if at least one element was removed; the predicate is tested against every
     * element.
     */
    public static boolean removeIfMatches(ArrayList arrayList, FunctionPredicate functionPredicate) {
        return arrayList.removeIf(functionPredicate);
    }

    public static byte[] schemeData(DrmInitData.SchemeInitData schemeInitData) {
        return schemeInitData.data;
    }

    public static int[] supportedHdrTypes(Display.HdrCapabilities hdrCapabilities) {
        return hdrCapabilities.getSupportedHdrTypes();
    }

    /**
     * chars yields UTF-16 code units, so a character outside the BMP gives two values here, its
     * surrogate pair.
     */
    public static IntStream charStream(CharSequence charSequence) {
        return charSequence.chars();
    }

    public static int minSdkVersion(ApplicationInfo applicationInfo) {
        return applicationInfo.minSdkVersion;
    }

    /**
     * The skeleton names the wanted fields without order or separators, and ICU builds the
     * locale's usual pattern from them.
     */
    public static DateFormat dateFormatForSkeleton(String str, Locale locale) {
        return DateFormat.getInstanceForSkeleton(str, locale);
    }

    public static DisplayContext standaloneCapitalization() {
        return DisplayContext.CAPITALIZATION_FOR_STANDALONE;
    }

    /**
     * An ICU TimeZone, the type that setTimeZone below takes, not a java.util one.
     */
    public static TimeZone utcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    public static Display.HdrCapabilities hdrCapabilities(Display display) {
        return display.getHdrCapabilities();
    }

    public static Class consumerClass() {
        return Consumer.class;
    }

    public static String formatDate(DateFormat dateFormat, Date date) {
        return dateFormat.format(date);
    }

    public static Locale firstLocale(LocaleList localeList) {
        return localeList.get(0);
    }


    /**
     * Unlike charStream, a character outside the BMP yields one int here, its full code point.
     */
    public static IntStream codePointStream(CharSequence charSequence) {
        return charSequence.codePoints();
    }

    public static void setStandaloneCapitalization(DateFormat dateFormat) {
        dateFormat.setContext(DisplayContext.CAPITALIZATION_FOR_STANDALONE);
    }

    public static void setTimeZone(DateFormat dateFormat, TimeZone timeZone) {
        dateFormat.setTimeZone(timeZone);
    }

    public static void setImeHintLocales(EditText editText, LocaleList localeList) {
        editText.setImeHintLocales(localeList);
    }

    /**
     * Uses the no-argument form, so the activity's default picture-in-picture parameters apply.
     */
    public static void enterPictureInPicture(LocalPlayerActivity localPlayerActivity) {
        localPlayerActivity.enterPictureInPictureMode();
    }

    // Shuts down and waits until terminated; the common pool is left alone on newer APIs.


    public static void completeFuture(CompletableFuture completableFuture, Object obj) {
        // complete returns false if the future was already finished; that result is dropped here,
        // and likewise in completeFutureExceptionally.
        completableFuture.complete(obj);
    }

    public static void completeFutureExceptionally(CompletableFuture completableFuture, Throwable th) {
        completableFuture.completeExceptionally(th);
    }

    public static void shutdownAndAwait(ExecutorService executorService) {
        ThreadPoolExecutor threadPoolExecutor;
        // The common pool cannot be shut down, so waiting for it to terminate would never end.
        if (Build.VERSION.SDK_INT > 23 && executorService == ForkJoinPool.commonPool()) {
            return;
        }
        // Every other executor must be a ThreadPoolExecutor; any other type throws
        // ClassCastException here.
        threadPoolExecutor = (ThreadPoolExecutor) executorService;
        boolean terminated = threadPoolExecutor.isTerminated();
        // A pool that has already terminated needs no shutdown, and the method returns at once.
        if (!terminated) {
            // shutdown refuses new tasks but lets queued and running ones finish.
            threadPoolExecutor.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // Waits in one-day slices. A false return after a full day simply loops again,
                    // so the call can block for as long as tasks keep running.
                    terminated = threadPoolExecutor.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException unused) {
                    // The first interrupt escalates to shutdownNow, which drops queued tasks and
                    // interrupts running ones; later interrupts only resume the wait.
                    if (!interrupted) {
                        threadPoolExecutor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // The catch swallowed the interrupt, so the flag is set again for the caller to see.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    public static boolean isUserUnlocked(UserManager userManager) {
        return userManager.isUserUnlocked();
    }

    /**
     * This overload and the four below make the same call for different activity types.
     */
    public static boolean isInPip(FragmentActivity fragmentActivity) {
        return fragmentActivity.isInPictureInPictureMode();
    }

    public static boolean isInPip(MainActivity mainActivity) {
        return mainActivity.isInPictureInPictureMode();
    }

    public static boolean isInPip(LocalPlayerActivity localPlayerActivity) {
        return localPlayerActivity.isInPictureInPictureMode();
    }

    public static boolean isInPip(ShortsPlayerActivity shortsPlayerActivity) {
        return shortsPlayerActivity.isInPictureInPictureMode();
    }

    public static boolean isInPip(VodPlayerActivity vodPlayerActivity) {
        return vodPlayerActivity.isInPictureInPictureMode();
    }
}
