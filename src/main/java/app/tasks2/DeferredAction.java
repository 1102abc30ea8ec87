/*
 * Pairs a target object with an integer kind, so one class serves as both a Callable and a Mapper.
 * As a Mapper it ignores its input and returns the target. call returns the target, trims and
 * possibly rebuilds a DiskCache under the cache's own lock, runs a media task, or, for any other
 * kind, prepares a measurement service and then throws.
 */
package app.tasks2;

import app.functional.Mapper;

import com.google.android.gms.measurement.internal.zzbf;
import com.google.android.gms.measurement.internal.zzhy;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zznv;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.cache.DiskCache;
import app.movies.MoviesPageLoader;

public final class DeferredAction implements Callable, Mapper {
    public final int kind;
    public final Object target;

    public DeferredAction(int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object apply(Object o) {
        return this.target;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.kind) {
            case 0: {
                return this.target;
            }
            case 1: {
                // Locking on the cache keeps trim and rebuild from interleaving with other code
                // synchronized on it; nothing is done while writer is null.
                synchronized (this.target) {
                    if (((DiskCache) this.target).writer != null) {
                        ((DiskCache) this.target).trim();
                        if (((DiskCache) this.target).needsRebuild()) {
                            ((DiskCache) this.target).rebuild();
                            ((DiskCache) this.target).pendingOperations = 0;
                        }
                    }
                    return null;
                }
            }
            case 2: {
                ((androidx.media3.exoplayer.a_2) this.target).run();
                return null;
            }
            default: {
                final zznv service = ((zzic) this.target).e;
                service.c0();
                final MoviesPageLoader loader = service.h;
                zznv.x(loader);
                loader.ensureReady();
                ((zzhy) loader.owner).getClass();
                // This branch always throws, so kind 3 and other unlisted kinds never return a
                // value.
                throw new IllegalStateException("Unexpected call on client side");
            }
        }
    }

    /**
     * Only the client is kept; the other two arguments are dropped and the kind becomes 3.
     */
    public DeferredAction(zzic client, zzbf ignoredData, String ignoredName) {
        this.kind = 3;
        this.target = client;
    }
}
