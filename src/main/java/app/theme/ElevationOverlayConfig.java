/*
 * Reads the theme's elevation overlay settings from a Context once, at construction. It stores
 * whether overlays are enabled, the overlay, accent and surface colors, and the display density,
 * passing false or 0 as the fallback to each lookup.
 */
package app.theme;

import app.attrs.HttpConnector;

import android.content.Context;

import app.tls.RegexFinder;

import com.telsara.app.R;

public final class ElevationOverlayConfig {
    public final boolean elevationOverlayEnabled;
    public final int elevationOverlayColor;
    public final int elevationOverlayAccentColor;
    public final int surfaceColor;
    public final float density;

    /**
     * Math.round(5.1000000000000005) is 5, so defaultElevation is 5.
     */
    public static final int defaultElevation = (int) Math.round(5.1000000000000005);

    public ElevationOverlayConfig(Context context) {
        boolean enabled = HttpConnector.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        int overlayColor = RegexFinder.resolveColor(context, R.attr.elevationOverlayColor, 0);
        int accentColor = RegexFinder.resolveColor(context, R.attr.elevationOverlayAccentColor, 0);
        int surface = RegexFinder.resolveColor(context, R.attr.colorSurface, 0);
        // density is pixels per dp, for example 2.0 where 1dp spans 2 pixels.
        float dp = context.getResources().getDisplayMetrics().density;
        this.elevationOverlayEnabled = enabled;
        this.elevationOverlayColor = overlayColor;
        this.elevationOverlayAccentColor = accentColor;
        this.surfaceColor = surface;
        this.density = dp;
    }
}
