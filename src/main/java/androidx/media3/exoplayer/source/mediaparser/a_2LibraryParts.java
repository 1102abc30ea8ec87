package androidx.media3.exoplayer.source.mediaparser;

import collections.ItemCollection;
import concurrent.ExecutorHolder;
import concurrent.FilterChipViewHolder;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;

/**
 * Overloads of a_2 moved aside: they take library holder types (collections.ItemCollection,
 * concurrent.ExecutorHolder, concurrent.FilterChipViewHolder) that no file declares, and nothing in
 * the app calls them. Out of the build.
 */
abstract class a_2LibraryParts {
    public static Spliterator spliteratorOf(ItemCollection itemCollection) {
        // The int is the spliterator's characteristics bit set. Spliterators.spliterator also adds
        // SIZED and SUBSIZED, taking the size from the collection.
        return Spliterators.spliterator(itemCollection, 1296);
    }
    public static void shutdownAndAwait(ExecutorHolder executorHolder) {
        ExecutorService executorService = executorHolder.executor;
        // SDK_INT above 23 means API 24 or later.
        if (Build.VERSION.SDK_INT > 23 && executorHolder == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executorService.isTerminated();
        if (!terminated) {
            executorHolder.shutdown();
            boolean interrupted = false;
            // awaitTermination gives up after a day, so the loop keeps waiting until the executor
            // has really stopped.
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException unused) {
                    // The first interrupt escalates to shutdownNow to cancel running tasks. Later
                    // interrupts are only absorbed, and waiting goes on.
                    if (!interrupted) {
                        executorHolder.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // The interrupt was swallowed while waiting, so the flag is set again for the caller
            // to see.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
    /**
     * Same shutdown-and-wait steps as the ExecutorHolder overload, for this holder type.
     */
    public static void shutdownAndAwait(FilterChipViewHolder filterChipViewHolder) {
        ExecutorService executorService = filterChipViewHolder.executor;
        if (Build.VERSION.SDK_INT > 23 && filterChipViewHolder == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executorService.isTerminated();
        if (!terminated) {
            filterChipViewHolder.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException unused) {
                    if (!interrupted) {
                        filterChipViewHolder.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
