/*
 * Static pass-through wrappers for media format lookups, surface transactions, saving view
 * attribute data, TLS session tickets and the notification delegate. None keeps state.
 */
package androidx.media3.exoplayer.source.mediaparser;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaFormat;
import android.net.ssl.SSLSockets;
import android.util.AttributeSet;
import android.view.SurfaceControl;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.telsara.app.R;

import javax.net.ssl.SSLSocket;

public abstract class b_2 {
    public static int captionServiceNumber(MediaFormat mediaFormat) {
        // Returns -1 when the format has no caption service number key.
        return mediaFormat.getInteger("caption-service-number", -1);
    }

    public static long subsampleOffsetUs(MediaFormat mediaFormat) {
        // Gives Long.MAX_VALUE when the key is absent, so callers must read that value as no
        // offset set.
        return mediaFormat.getLong("subsample-offset-us-long", Long.MAX_VALUE);
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void setTransitionVisibility(int i, View view) {
        view.setTransitionVisibility(i);
    }

    public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
        // Names the package allowed to post notifications for this app; clearNotificationDelegate
        // passes null to remove it.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void saveCoordinatorLayoutAttributes(CoordinatorLayout coordinatorLayout, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        // Passes the layout's default style attribute, while saveViewPagerAttributes passes 0 for
        // both defaults.
        coordinatorLayout.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, R.attr.coordinatorLayoutStyle, 0);
    }

    public static void saveViewPagerAttributes(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, 0, 0);
    }

    public static void enableSessionTickets(SSLSocket sSLSocket) {
        // Enables session ticket reuse on this socket only; the platform must support the socket's
        // type.
        SSLSockets.setUseSessionTickets(sSLSocket, true);
    }

    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }
}
