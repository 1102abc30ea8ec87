/*
 * Gives typed access to the views of the vod_player_controls layout: the top and bottom bars, the
 * center control group, the app's own buttons and the playback widgets whose ids come from the
 * media3 UI library. Either inflate overload inflates the layout unattached, optionally adds it to
 * the parent, then calls bind. bind looks up twenty views by id in a fixed order, casts each to
 * its declared class, and constructs the binding only after all are found. The first missing id
 * aborts with an exception that names it, so callers can use every public field without null
 * checks.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.ui.DefaultTimeBar;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class VodPlayerControlsBinding {
    /**
     * The RelativeLayout that all twenty fields sit under; bind casts the root to this class, so
     * any other root type throws ClassCastException.
     */
    private final RelativeLayout rootView;

    public final LinearLayout bottomBar;

    public final ImageButton btnAspectRatio;

    public final ImageButton btnBack;

    public final ImageButton btnChannelList;

    public final ImageButton btnMic;

    public final ImageButton btnNextEpisode;

    public final ImageButton btnPip;

    public final ImageButton btnPrevEpisode;

    public final ImageButton btnQuality;

    public final ImageButton btnSubtitle;

    public final LinearLayout centerControls;

    /**
     * exoDuration through exoRew use ids from androidx.media3.ui.R rather than the app's R, so the
     * layout has to declare views with those library id names for bind to succeed.
     */
    public final TextView exoDuration;

    public final ImageButton exoFfwd;

    public final ImageButton exoPause;

    public final ImageButton exoPlay;

    public final TextView exoPosition;

    /**
     * Typed as the library's DefaultTimeBar, so bind's cast fails if the view carrying
     * exo_progress is not a DefaultTimeBar or a subclass of it.
     */
    public final DefaultTimeBar exoProgress;

    public final ImageButton exoRew;

    public final LinearLayout topBar;

    public final TextView tvPlayerTitle;

    /**
     * Stores the views exactly as bind resolved them. The constructor is private, so bind is the
     * only way to obtain an instance and every field is non-null.
     */
    private VodPlayerControlsBinding(RelativeLayout rootView, LinearLayout bottomBar,
            ImageButton btnAspectRatio, ImageButton btnBack, ImageButton btnChannelList,
            ImageButton btnMic, ImageButton btnNextEpisode, ImageButton btnPip,
            ImageButton btnPrevEpisode, ImageButton btnQuality, ImageButton btnSubtitle,
            LinearLayout centerControls, TextView exoDuration, ImageButton exoFfwd,
            ImageButton exoPause, ImageButton exoPlay, TextView exoPosition,
            DefaultTimeBar exoProgress, ImageButton exoRew, LinearLayout topBar,
            TextView tvPlayerTitle) {
        this.rootView = rootView;
        this.bottomBar = bottomBar;
        this.btnAspectRatio = btnAspectRatio;
        this.btnBack = btnBack;
        this.btnChannelList = btnChannelList;
        this.btnMic = btnMic;
        this.btnNextEpisode = btnNextEpisode;
        this.btnPip = btnPip;
        this.btnPrevEpisode = btnPrevEpisode;
        this.btnQuality = btnQuality;
        this.btnSubtitle = btnSubtitle;
        this.centerControls = centerControls;
        this.exoDuration = exoDuration;
        this.exoFfwd = exoFfwd;
        this.exoPause = exoPause;
        this.exoPlay = exoPlay;
        this.exoPosition = exoPosition;
        this.exoProgress = exoProgress;
        this.exoRew = exoRew;
        this.topBar = topBar;
        this.tvPlayerTitle = tvPlayerTitle;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so layout parameters on the root element have nothing to be built
     * against.
     */
    public static VodPlayerControlsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static VodPlayerControlsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater returns the controls root itself; passing true
        // would return parent, and bind would then search the wrong tree. Attachment, if wanted,
        // happens through addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.vod_player_controls, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static VodPlayerControlsBinding bind(View rootView) {
        // On leaving the block early, id names the view that was not found.
        int id;
        missingId: {
            // Lookups run in alphabetical order of field name, mixing app and library ids; this
            // order decides which id is reported when several are missing.
            id = R.id.bottom_bar;
            // Each cast applies to whatever view carries the id, so a bar declared as another
            // layout class fails here with ClassCastException instead of reaching the missing-view
            // path.
            LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btn_aspect_ratio;
            ImageButton btnAspectRatio = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnAspectRatio == null) {
                break missingId;
            }

            id = R.id.btn_back;
            ImageButton btnBack = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_channel_list;
            ImageButton btnChannelList = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnChannelList == null) {
                break missingId;
            }

            id = R.id.btn_mic;
            ImageButton btnMic = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnMic == null) {
                break missingId;
            }

            id = R.id.btn_next_episode;
            ImageButton btnNextEpisode = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnNextEpisode == null) {
                break missingId;
            }

            id = R.id.btn_pip;
            ImageButton btnPip = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnPip == null) {
                break missingId;
            }

            id = R.id.btn_prev_episode;
            ImageButton btnPrevEpisode = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnPrevEpisode == null) {
                break missingId;
            }

            id = R.id.btn_quality;
            ImageButton btnQuality = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnQuality == null) {
                break missingId;
            }

            id = R.id.btn_subtitle;
            ImageButton btnSubtitle = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSubtitle == null) {
                break missingId;
            }

            id = R.id.center_controls;
            LinearLayout centerControls = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (centerControls == null) {
                break missingId;
            }

            // From here on, the ids belong to the media3 UI library's R class.
            id = androidx.media3.ui.R.id.exo_duration;
            TextView exoDuration = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (exoDuration == null) {
                break missingId;
            }

            id = androidx.media3.ui.R.id.exo_ffwd;
            ImageButton exoFfwd = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (exoFfwd == null) {
                break missingId;
            }

            // exo_pause and exo_play are resolved as separate buttons, so the layout needs both
            // views present at the same time.
            id = androidx.media3.ui.R.id.exo_pause;
            ImageButton exoPause = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (exoPause == null) {
                break missingId;
            }

            id = androidx.media3.ui.R.id.exo_play;
            ImageButton exoPlay = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (exoPlay == null) {
                break missingId;
            }

            id = androidx.media3.ui.R.id.exo_position;
            TextView exoPosition = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (exoPosition == null) {
                break missingId;
            }

            id = androidx.media3.ui.R.id.exo_progress;
            DefaultTimeBar exoProgress = (DefaultTimeBar) ViewBindings.findChildViewById(rootView, id);
            if (exoProgress == null) {
                break missingId;
            }

            id = androidx.media3.ui.R.id.exo_rew;
            ImageButton exoRew = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (exoRew == null) {
                break missingId;
            }

            // Lookup returns to the app's own ids for the last two views.
            id = R.id.top_bar;
            LinearLayout topBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.tv_player_title;
            TextView tvPlayerTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPlayerTitle == null) {
                break missingId;
            }

            // Reached only after all twenty lookups returned non-null views.
            return new VodPlayerControlsBinding((RelativeLayout) rootView, bottomBar, btnAspectRatio,
                    btnBack, btnChannelList, btnMic, btnNextEpisode, btnPip, btnPrevEpisode,
                    btnQuality, btnSubtitle, centerControls, exoDuration, exoFfwd, exoPause, exoPlay,
                    exoPosition, exoProgress, exoRew, topBar, tvPlayerTitle);
        }
        // Worked case: if both btn_mic and top_bar are absent, btn_mic is checked first. Its
        // failure breaks out of the block and leaves id holding R.id.btn_mic, so the message ends
        // with that resource name and top_bar goes unreported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
