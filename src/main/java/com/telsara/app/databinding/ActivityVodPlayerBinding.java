/*
 * Gives typed access to the VOD player layout, whose root is a DrawerLayout containing a media3
 * PlayerView, progress bars, a RecyclerView, a Spinner, linear and frame containers, and a set of
 * text, image and plain views. Both inflate overloads produce the view tree and pass it to bind.
 * bind looks up twenty-nine required views by ID, one after another, and takes the root itself as
 * the thirtieth field. It either returns an instance whose every field refers to a real view, or
 * throws naming the first ID it could not find. getRoot and drawerLayout return the same object.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class ActivityVodPlayerBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final TextView bgBlack;

  @NonNull
  public final TextView bgNone;

  @NonNull
  public final TextView bgOutline;

  @NonNull
  public final TextView btnCancelAutoNext;

  @NonNull
  public final ImageView btnCloseDrawer;

  @NonNull
  public final ImageView btnCloseSettings;

  /**
   * The only ImageButton among the fields. btnCloseDrawer and btnCloseSettings are plain
   * ImageViews, so a click listener has to be set on them for taps to do anything.
   */
  @NonNull
  public final ImageButton btnPlayNextNow;

  @NonNull
  public final TextView btnSizeLarge;

  @NonNull
  public final TextView btnSizeNormal;

  @NonNull
  public final TextView btnSizeSmall;

  /**
   * The four color fields are typed as plain View, so anything beyond View methods needs a cast by
   * the caller.
   */
  @NonNull
  public final View colorCyan;

  @NonNull
  public final View colorGreen;

  @NonNull
  public final View colorWhite;

  @NonNull
  public final View colorYellow;

  @NonNull
  public final LinearLayout drawerContent;

  /**
   * Same object as rootView: bind fills it by casting the root, not by an ID lookup.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout drawerSettings;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final FrameLayout layoutAutoNext;

  @NonNull
  public final LinearLayout layoutBrightnessSlider;

  @NonNull
  public final LinearLayout layoutVolumeSlider;

  @NonNull
  public final ProgressBar loadingSpinner;

  /**
   * A media3 PlayerView, typed so player methods are reachable without a cast.
   */
  @NonNull
  public final PlayerView playerView;

  /**
   * bind sets no range or value on any of the three ProgressBar fields. Their min, max and
   * progress are whatever inflation produced until code changes them.
   */
  @NonNull
  public final ProgressBar progressAutoNext;

  @NonNull
  public final ProgressBar progressBrightness;

  @NonNull
  public final ProgressBar progressVolume;

  /**
   * bind attaches no adapter or layout manager, so the list shows nothing until a caller supplies
   * them.
   */
  @NonNull
  public final RecyclerView rvChannelList;

  /**
   * bind attaches no adapter, so the Spinner has no entries until a caller sets one.
   */
  @NonNull
  public final Spinner spinnerSeasonsPlayer;

  @NonNull
  public final TextView tvAutoNextTitle;

  @NonNull
  public final TextView tvCategoryTitle;

  /**
   * Parameters follow rootView and then the alphabetical order of the view IDs, which is also
   * bind's check order. Many neighbouring parameters share a type, so a swapped argument still
   * compiles and silently binds the wrong view. A new view has to be added to the fields, this
   * list, the assignments and the call in bind in matching positions.
   */
  private ActivityVodPlayerBinding(@NonNull DrawerLayout rootView, @NonNull TextView bgBlack,
      @NonNull TextView bgNone, @NonNull TextView bgOutline, @NonNull TextView btnCancelAutoNext,
      @NonNull ImageView btnCloseDrawer, @NonNull ImageView btnCloseSettings,
      @NonNull ImageButton btnPlayNextNow, @NonNull TextView btnSizeLarge,
      @NonNull TextView btnSizeNormal, @NonNull TextView btnSizeSmall, @NonNull View colorCyan,
      @NonNull View colorGreen, @NonNull View colorWhite, @NonNull View colorYellow,
      @NonNull LinearLayout drawerContent, @NonNull DrawerLayout drawerLayout,
      @NonNull LinearLayout drawerSettings, @NonNull TextView errorText,
      @NonNull FrameLayout layoutAutoNext, @NonNull LinearLayout layoutBrightnessSlider,
      @NonNull LinearLayout layoutVolumeSlider, @NonNull ProgressBar loadingSpinner,
      @NonNull PlayerView playerView, @NonNull ProgressBar progressAutoNext,
      @NonNull ProgressBar progressBrightness, @NonNull ProgressBar progressVolume,
      @NonNull RecyclerView rvChannelList, @NonNull Spinner spinnerSeasonsPlayer,
      @NonNull TextView tvAutoNextTitle, @NonNull TextView tvCategoryTitle) {
    this.rootView = rootView;
    this.bgBlack = bgBlack;
    this.bgNone = bgNone;
    this.bgOutline = bgOutline;
    this.btnCancelAutoNext = btnCancelAutoNext;
    this.btnCloseDrawer = btnCloseDrawer;
    this.btnCloseSettings = btnCloseSettings;
    this.btnPlayNextNow = btnPlayNextNow;
    this.btnSizeLarge = btnSizeLarge;
    this.btnSizeNormal = btnSizeNormal;
    this.btnSizeSmall = btnSizeSmall;
    this.colorCyan = colorCyan;
    this.colorGreen = colorGreen;
    this.colorWhite = colorWhite;
    this.colorYellow = colorYellow;
    this.drawerContent = drawerContent;
    this.drawerLayout = drawerLayout;
    this.drawerSettings = drawerSettings;
    this.errorText = errorText;
    this.layoutAutoNext = layoutAutoNext;
    this.layoutBrightnessSlider = layoutBrightnessSlider;
    this.layoutVolumeSlider = layoutVolumeSlider;
    this.loadingSpinner = loadingSpinner;
    this.playerView = playerView;
    this.progressAutoNext = progressAutoNext;
    this.progressBrightness = progressBrightness;
    this.progressVolume = progressVolume;
    this.rvChannelList = rvChannelList;
    this.spinnerSeasonsPlayer = spinnerSeasonsPlayer;
    this.tvAutoNextTitle = tvAutoNextTitle;
    this.tvCategoryTitle = tvCategoryTitle;
  }

  @NonNull
  public DrawerLayout getRoot() {
    // Returns the DrawerLayout root, the view to hand to setContentView or to add to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityVodPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment, so the root gets no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVodPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the DrawerLayout root that bind casts, not the parent.
    // attachToParent true then adds it with addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_vod_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVodPlayerBinding bind(@NonNull View rootView) {
    // Required views are looked up in order; on the first missing one, id names it in the error.
    int id;
    missingId: {
      // Lookups run in alphabetical ID order, not layout order, so the error names the
      // alphabetically first missing ID. For example, a layout without color_green and error_text
      // reports color_green.
      id = R.id.bg_black;
      TextView bgBlack = ViewBindings.findChildViewById(rootView, id);
      if (bgBlack == null) {
        break missingId;
      }

      id = R.id.bg_none;
      TextView bgNone = ViewBindings.findChildViewById(rootView, id);
      if (bgNone == null) {
        break missingId;
      }

      id = R.id.bg_outline;
      TextView bgOutline = ViewBindings.findChildViewById(rootView, id);
      if (bgOutline == null) {
        break missingId;
      }

      id = R.id.btn_cancel_auto_next;
      TextView btnCancelAutoNext = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelAutoNext == null) {
        break missingId;
      }

      id = R.id.btn_close_drawer;
      ImageView btnCloseDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseDrawer == null) {
        break missingId;
      }

      id = R.id.btn_close_settings;
      ImageView btnCloseSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSettings == null) {
        break missingId;
      }

      id = R.id.btn_play_next_now;
      ImageButton btnPlayNextNow = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayNextNow == null) {
        break missingId;
      }

      id = R.id.btn_size_large;
      TextView btnSizeLarge = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeLarge == null) {
        break missingId;
      }

      id = R.id.btn_size_normal;
      TextView btnSizeNormal = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeNormal == null) {
        break missingId;
      }

      id = R.id.btn_size_small;
      TextView btnSizeSmall = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeSmall == null) {
        break missingId;
      }

      id = R.id.color_cyan;
      View colorCyan = ViewBindings.findChildViewById(rootView, id);
      if (colorCyan == null) {
        break missingId;
      }

      id = R.id.color_green;
      View colorGreen = ViewBindings.findChildViewById(rootView, id);
      if (colorGreen == null) {
        break missingId;
      }

      id = R.id.color_white;
      View colorWhite = ViewBindings.findChildViewById(rootView, id);
      if (colorWhite == null) {
        break missingId;
      }

      id = R.id.color_yellow;
      View colorYellow = ViewBindings.findChildViewById(rootView, id);
      if (colorYellow == null) {
        break missingId;
      }

      id = R.id.drawer_content;
      LinearLayout drawerContent = ViewBindings.findChildViewById(rootView, id);
      if (drawerContent == null) {
        break missingId;
      }

      // The root itself fills the drawer_layout slot, with no lookup or null check.
      // findChildViewById searches only below rootView, so it would not return the root. The cast
      // sits midway through the checks. A non-DrawerLayout root therefore throws
      // ClassCastException only when the fifteen earlier lookups all succeed; otherwise the
      // missing-view error comes first.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawer_settings;
      LinearLayout drawerSettings = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettings == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.layout_auto_next;
      FrameLayout layoutAutoNext = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutoNext == null) {
        break missingId;
      }

      id = R.id.layout_brightness_slider;
      LinearLayout layoutBrightnessSlider = ViewBindings.findChildViewById(rootView, id);
      if (layoutBrightnessSlider == null) {
        break missingId;
      }

      id = R.id.layout_volume_slider;
      LinearLayout layoutVolumeSlider = ViewBindings.findChildViewById(rootView, id);
      if (layoutVolumeSlider == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // R.id.player_view is one app-wide ID, also looked up by the simple test player binding.
      // Each binding gets its own PlayerView only because it searches its own root.
      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progress_auto_next;
      ProgressBar progressAutoNext = ViewBindings.findChildViewById(rootView, id);
      if (progressAutoNext == null) {
        break missingId;
      }

      id = R.id.progress_brightness;
      ProgressBar progressBrightness = ViewBindings.findChildViewById(rootView, id);
      if (progressBrightness == null) {
        break missingId;
      }

      id = R.id.progress_volume;
      ProgressBar progressVolume = ViewBindings.findChildViewById(rootView, id);
      if (progressVolume == null) {
        break missingId;
      }

      id = R.id.rv_channel_list;
      RecyclerView rvChannelList = ViewBindings.findChildViewById(rootView, id);
      if (rvChannelList == null) {
        break missingId;
      }

      id = R.id.spinner_seasons_player;
      Spinner spinnerSeasonsPlayer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSeasonsPlayer == null) {
        break missingId;
      }

      id = R.id.tv_auto_next_title;
      TextView tvAutoNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoNextTitle == null) {
        break missingId;
      }

      id = R.id.tv_category_title;
      TextView tvCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCategoryTitle == null) {
        break missingId;
      }

      return new ActivityVodPlayerBinding((DrawerLayout) rootView, bgBlack, bgNone, bgOutline,
          btnCancelAutoNext, btnCloseDrawer, btnCloseSettings, btnPlayNextNow, btnSizeLarge,
          btnSizeNormal, btnSizeSmall, colorCyan, colorGreen, colorWhite, colorYellow,
          drawerContent, drawerLayout, drawerSettings, errorText, layoutAutoNext,
          layoutBrightnessSlider, layoutVolumeSlider, loadingSpinner, playerView, progressAutoNext,
          progressBrightness, progressVolume, rvChannelList, spinnerSeasonsPlayer, tvAutoNextTitle,
          tvCategoryTitle);
    }
    // Reached only by a break, with id holding the ID whose lookup returned null. getResourceName
    // turns it into a package:type/name string. For example, if every view up to
    // spinner_seasons_player is found but tv_auto_next_title is not, the message names
    // tv_auto_next_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
