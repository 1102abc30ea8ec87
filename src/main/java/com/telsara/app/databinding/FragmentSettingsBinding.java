/*
 * Wraps the R.layout.fragment_settings tree, rooted at a ScrollView, and exposes twelve descendant
 * views: eight LinearLayout rows, one Switch and three TextViews. inflate creates the tree and
 * hands it to bind. bind resolves every id before anything is constructed, so a binding either
 * holds all twelve views or is not created at all. The fields are public and final, so callers can
 * act on the views directly but cannot replace them after binding.
 */
package com.telsara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telsara.app.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsBinding {
  /**
   * getRoot returns this as a View and getRootLayout returns it as a ScrollView; both give back
   * the same instance.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout settingCheckUpdate;

  @NonNull
  public final LinearLayout settingClearCache;

  @NonNull
  public final LinearLayout settingClearData;

  @NonNull
  public final LinearLayout settingDownloaderCode;

  @NonNull
  public final LinearLayout settingLanguage;

  @NonNull
  public final LinearLayout settingTelegram;

  @NonNull
  public final LinearLayout settingTheme;

  @NonNull
  public final LinearLayout settingWebsite;

  @NonNull
  public final Switch switchNotifications;

  @NonNull
  public final TextView textDownloaderCode;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final TextView version;

  /**
   * The parameter order matches the order in which bind looks the views up, and only bind
   * constructs instances, so a new view must be added to the field list, this signature and bind
   * together.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout settingCheckUpdate, @NonNull LinearLayout settingClearCache,
      @NonNull LinearLayout settingClearData, @NonNull LinearLayout settingDownloaderCode,
      @NonNull LinearLayout settingLanguage, @NonNull LinearLayout settingTelegram,
      @NonNull LinearLayout settingTheme, @NonNull LinearLayout settingWebsite,
      @NonNull Switch switchNotifications, @NonNull TextView textDownloaderCode,
      @NonNull TextView tvVersion, @NonNull TextView version) {
    this.rootView = rootView;
    this.settingCheckUpdate = settingCheckUpdate;
    this.settingClearCache = settingClearCache;
    this.settingClearData = settingClearData;
    this.settingDownloaderCode = settingDownloaderCode;
    this.settingLanguage = settingLanguage;
    this.settingTelegram = settingTelegram;
    this.settingTheme = settingTheme;
    this.settingWebsite = settingWebsite;
    this.switchNotifications = switchNotifications;
    this.textDownloaderCode = textDownloaderCode;
    this.tvVersion = tvVersion;
    this.version = version;
  }

  @NonNull
  public View getRoot() {
    return getRootLayout();
  }

  @NonNull
  public ScrollView getRootLayout() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.setting_check_update;
      LinearLayout settingCheckUpdate = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingCheckUpdate == null) {
        break missingId;
      }

      id = R.id.setting_clear_cache;
      LinearLayout settingClearCache = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingClearCache == null) {
        break missingId;
      }

      id = R.id.setting_clear_data;
      LinearLayout settingClearData = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingClearData == null) {
        break missingId;
      }

      id = R.id.setting_downloader_code;
      LinearLayout settingDownloaderCode = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingDownloaderCode == null) {
        break missingId;
      }

      id = R.id.setting_language;
      LinearLayout settingLanguage = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingLanguage == null) {
        break missingId;
      }

      id = R.id.setting_telegram;
      LinearLayout settingTelegram = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingTelegram == null) {
        break missingId;
      }

      id = R.id.setting_theme;
      LinearLayout settingTheme = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingTheme == null) {
        break missingId;
      }

      id = R.id.setting_website;
      LinearLayout settingWebsite = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingWebsite == null) {
        break missingId;
      }

      id = R.id.switch_notifications;
      Switch switchNotifications = (Switch) ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      id = R.id.text_downloader_code;
      TextView textDownloaderCode = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textDownloaderCode == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Example: if every other view is present but R.id.version is absent, id still equals
      // R.id.version at the break, and that id is the one named in the exception.
      id = R.id.version;
      TextView version = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The root must really be a ScrollView; any other type throws ClassCastException here after
      // all twelve lookups have passed.
      return new FragmentSettingsBinding((ScrollView) rootView, settingCheckUpdate,
          settingClearCache, settingClearData, settingDownloaderCode, settingLanguage,
          settingTelegram, settingTheme, settingWebsite, switchNotifications, textDownloaderCode,
          tvVersion, version);
    }
    // The message names the id as "package:id/entry", e.g. "com.telsara.app:id/setting_theme".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
