/*
 * Builds one image load with a typed chain: the load() overloads set the model, and the option
 * methods edit this request's own GlideOptions and return the same builder. The load, apply,
 * listener and clone overrides call RequestBuilder and cast the result, which holds because
 * RequestBuilder returns this object or a copy of it. Option methods go through glideOptions() and
 * then store what it returns in requestOptions, so options take effect in the order they are
 * called.
 */
package com.app.rcn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * {@link RequestBuilder} whose option and load methods return GlideRequest, so option calls can be
 * chained straight after load(). Options are kept as {@link GlideOptions}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Copies another builder's state under a new result class; getDownloadOnlyRequest uses it to
   * turn this request into a File load.
   */
  GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * Starts a builder for the given manager and result class, with no model set yet.
   */
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  @CheckResult
  @NonNull
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // The copy keeps this request's model and options, then DOWNLOAD_ONLY_OPTIONS are merged on
    // top; apply returns a GlideRequest because of the override below, so no cast is needed.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  /**
   * The options to change: this request's own copy, as GlideOptions. getMutableOptions() clones
   * the manager's defaults before the first change, so those are never modified.
   */
  private GlideOptions glideOptions() {
    RequestOptions options = getMutableOptions();
    // After the first option call requestOptions already is a GlideOptions, so later calls reuse
    // it without another copy.
    if (options instanceof GlideOptions) {
      return (GlideOptions) options;
    }
    // A plain RequestOptions is copied onto a fresh GlideOptions with apply, which carries over
    // every option set so far, for example a placeholder set through apply() before centerCrop()
    // is called.
    return new GlideOptions().apply(options);
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    // The result has to be assigned back: on the first call glideOptions() returns a new object,
    // and without the assignment the change would be dropped.
    this.requestOptions = glideOptions().diskCacheStrategy(strategy);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    this.requestOptions = glideOptions().placeholder(drawable);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
    this.requestOptions = glideOptions().placeholder(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    this.requestOptions = glideOptions().error(drawable);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> error(@DrawableRes int resourceId) {
    this.requestOptions = glideOptions().error(resourceId);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    this.requestOptions = glideOptions().skipMemoryCache(skip);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> override(int width, int height) {
    this.requestOptions = glideOptions().override(width, height);
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    this.requestOptions = glideOptions().centerCrop();
    return this;
  }

  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    this.requestOptions = glideOptions().fitCenter();
    return this;
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> apply(@NonNull RequestOptions options) {
    // Merges the given options into this request's options; options they leave unset keep their
    // current values.
    return (GlideRequest<TranscodeType>) super.apply(options);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
    // Replaces any listener set before; null removes it.
    return (GlideRequest<TranscodeType>) super.listener(listener);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Object model) {
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideRequest<TranscodeType> load(@Nullable byte[] bytes) {
    return (GlideRequest<TranscodeType>) super.load(bytes);
  }

  @Override
  @CheckResult
  public GlideRequest<TranscodeType> clone() {
    // Object.clone keeps the runtime class, so the copy is a GlideRequest and the cast holds; the
    // copy can then be changed without touching this request.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
