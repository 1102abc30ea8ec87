/*
 * Wraps the R.layout.iptv_player_controls tree, rooted at a RelativeLayout, and exposes fourteen
 * descendant views: two LinearLayouts, ten ImageButtons, an ImageView and a TextView. inflate
 * produces the tree, and bind resolves all fourteen ids in a fixed order before calling the
 * private constructor, so holders of a binding can use every field without null checks. The class
 * adds no behaviour to the views; click handling and content are left to whoever holds the
 * binding.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class IptvPlayerControlsBinding {
  /**
   * The RelativeLayout root is private and reachable only through getRoot or getRootLayout, which
   * return the same object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnAspectRatio;

  @NonNull
  public final ImageButton btnAudio;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnChannelList;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final ImageButton btnNextChannel;

  @NonNull
  public final ImageButton btnPip;

  @NonNull
  public final ImageButton btnPrevChannel;

  @NonNull
  public final ImageButton btnQuality;

  @NonNull
  public final ImageButton btnServer;

  @NonNull
  public final ImageView imgPlayerLogo;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvPlayerTitle;

  /**
   * Takes the fourteen views in the same order bind looks them up. Reordering the arguments
   * without updating the call in bind would assign views to the wrong fields wherever two
   * neighbouring parameters share a type, such as the ImageButtons.
   */
  private IptvPlayerControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull ImageButton btnAspectRatio,
      @NonNull ImageButton btnAudio, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnChannelList, @NonNull ImageButton btnFavorite,
      @NonNull ImageButton btnNextChannel, @NonNull ImageButton btnPip,
      @NonNull ImageButton btnPrevChannel, @NonNull ImageButton btnQuality,
      @NonNull ImageButton btnServer, @NonNull ImageView imgPlayerLogo,
      @NonNull LinearLayout topBar, @NonNull TextView tvPlayerTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAspectRatio = btnAspectRatio;
    this.btnAudio = btnAudio;
    this.btnBack = btnBack;
    this.btnChannelList = btnChannelList;
    this.btnFavorite = btnFavorite;
    this.btnNextChannel = btnNextChannel;
    this.btnPip = btnPip;
    this.btnPrevChannel = btnPrevChannel;
    this.btnQuality = btnQuality;
    this.btnServer = btnServer;
    this.imgPlayerLogo = imgPlayerLogo;
    this.topBar = topBar;
    this.tvPlayerTitle = tvPlayerTitle;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public RelativeLayout getRootLayout() {
    return rootView;
  }

  @NonNull
  public static IptvPlayerControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IptvPlayerControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.iptv_player_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IptvPlayerControlsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order is alphabetical by id name, so top_bar is checked after every button even
      // though it may contain some of them. If both btn_pip and top_bar are missing, btn_pip is
      // the id reported.
      id = R.id.bottom_bar;
      LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_aspect_ratio;
      ImageButton btnAspectRatio = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnAspectRatio == null) {
        break missingId;
      }

      id = R.id.btn_audio;
      ImageButton btnAudio = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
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

      id = R.id.btn_favorite;
      ImageButton btnFavorite = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btn_next_channel;
      ImageButton btnNextChannel = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnNextChannel == null) {
        break missingId;
      }

      id = R.id.btn_pip;
      ImageButton btnPip = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnPip == null) {
        break missingId;
      }

      id = R.id.btn_prev_channel;
      ImageButton btnPrevChannel = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnPrevChannel == null) {
        break missingId;
      }

      id = R.id.btn_quality;
      ImageButton btnQuality = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnQuality == null) {
        break missingId;
      }

      id = R.id.btn_server;
      ImageButton btnServer = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (btnServer == null) {
        break missingId;
      }

      id = R.id.img_player_logo;
      ImageView imgPlayerLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imgPlayerLogo == null) {
        break missingId;
      }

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

      // The cast requires the root to be a RelativeLayout; any other root type throws
      // ClassCastException after every child lookup has succeeded.
      return new IptvPlayerControlsBinding((RelativeLayout) rootView, bottomBar, btnAspectRatio,
          btnAudio, btnBack, btnChannelList, btnFavorite, btnNextChannel, btnPip, btnPrevChannel,
          btnQuality, btnServer, imgPlayerLogo, topBar, tvPlayerTitle);
    }
    // getResourceName yields e.g. "com.telsara.app:id/btn_pip". The exception type is
    // NullPointerException even though the cause is a missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
