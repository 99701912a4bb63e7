/*
 * Binds the views of a CustomCameraActivity to its fields and routes clicks on five camera
 * controls to the activity's handler methods. The constructor looks up each required view in the
 * source hierarchy and casts it to the field's type. It stores each view on the target, and for
 * the clickable ones it keeps its own reference and installs a debouncing listener that calls the
 * matching handler. unbind reverses all of this: it clears the target's fields, detaches each
 * listener and drops the kept views. It can run once per binding, since a second call finds the
 * target cleared and throws.
 */
package com.app.rcn.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.app.rcn.R;
import com.github.florent37.camerafragment.widgets.CameraSettingsView;
import com.github.florent37.camerafragment.widgets.CameraSwitchView;
import com.github.florent37.camerafragment.widgets.FlashSwitchView;
import com.github.florent37.camerafragment.widgets.MediaActionSwitchView;
import com.github.florent37.camerafragment.widgets.RecordButton;

public class CustomCameraActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets it to null, which is how a repeated unbind is
   * detected.
   */
  private CustomCameraActivity target;

  /**
   * Kept only so unbind can remove the click listener installed on this view; the next four fields
   * serve the same purpose for the other controls.
   */
  private View settingsClickView;
  private View flashClickView;
  private View cameraSwitchClickView;
  private View recordClickView;
  private View mediaActionClickView;

  @UiThread
  public CustomCameraActivity_ViewBinding(CustomCameraActivity target) {
    // Uses the window's decor view as the root, so every id is searched across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CustomCameraActivity_ViewBinding(final CustomCameraActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an error built from the description string if the id is absent,
    // so a layout missing any of these ids breaks binding at construction.
    view = Utils.findRequiredView(source, R.id.settings_view, "field 'settingsView' and method 'onSettingsClicked'");
    target.settingsView = Utils.castView(view, R.id.settings_view, "field 'settingsView'", CameraSettingsView.class);
    settingsClickView = view;
    // The debouncing listener ignores repeat clicks until it re-enables itself on the main thread,
    // so a burst of taps calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.flash_switch_view, "field 'flashSwitchView' and method 'onFlashSwitcClicked'");
    target.flashSwitchView = Utils.castView(view, R.id.flash_switch_view, "field 'flashSwitchView'", FlashSwitchView.class);
    flashClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFlashSwitcClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.front_back_camera_switcher, "field 'cameraSwitchView' and method 'onSwitchCameraClicked'");
    target.cameraSwitchView = Utils.castView(view, R.id.front_back_camera_switcher, "field 'cameraSwitchView'", CameraSwitchView.class);
    cameraSwitchClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchCameraClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.record_button, "field 'recordButton' and method 'onRecordButtonClicked'");
    target.recordButton = Utils.castView(view, R.id.record_button, "field 'recordButton'", RecordButton.class);
    recordClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecordButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.photo_video_camera_switcher, "field 'mediaActionSwitchView' and method 'onMediaActionSwitchClicked'");
    target.mediaActionSwitchView = Utils.castView(view, R.id.photo_video_camera_switcher, "field 'mediaActionSwitchView'", MediaActionSwitchView.class);
    mediaActionClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMediaActionSwitchClicked();
      }
    });
    // These four are bound without listeners; cameraLayout is kept as a plain View with no cast.
    target.recordDurationText = Utils.findRequiredViewAsType(source, R.id.record_duration_text, "field 'recordDurationText'", TextView.class);
    target.recordSizeText = Utils.findRequiredViewAsType(source, R.id.record_size_mb_text, "field 'recordSizeText'", TextView.class);
    target.cameraLayout = Utils.findRequiredView(source, R.id.cameraLayout, "field 'cameraLayout'");
    target.listGallery = Utils.findRequiredViewAsType(source, R.id.list_gallery_items, "field 'listGallery'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copying to a local before nulling the field lets the rest of the method still reach the
    // activity.
    CustomCameraActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.settingsView = null;
    target.flashSwitchView = null;
    target.cameraSwitchView = null;
    target.recordButton = null;
    target.mediaActionSwitchView = null;
    target.recordDurationText = null;
    target.recordSizeText = null;
    target.cameraLayout = null;
    target.listGallery = null;

    // Removing each listener stops the anonymous class, which captures target, from keeping the
    // activity reachable through the view.
    settingsClickView.setOnClickListener(null);
    settingsClickView = null;
    flashClickView.setOnClickListener(null);
    flashClickView = null;
    cameraSwitchClickView.setOnClickListener(null);
    cameraSwitchClickView = null;
    recordClickView.setOnClickListener(null);
    recordClickView = null;
    mediaActionClickView.setOnClickListener(null);
    mediaActionClickView = null;
  }
}
