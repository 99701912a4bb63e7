/*
 * Narrows the return type of the RequestOptions setters the app uses, so chains on GlideOptions,
 * and GlideRequest's calls through glideOptions(), keep the GlideOptions type. Each override only
 * calls the superclass method and casts its result; the option values and their checks live in
 * RequestOptions.
 */
package com.app.rcn;

import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestOptions} whose option methods return GlideOptions, so that {@link GlideRequest}
 * can keep chaining on them.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

  @Override
  @NonNull
  @CheckResult
  public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideOptions placeholder(@Nullable Drawable drawable) {
    return (GlideOptions) super.placeholder(drawable);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideOptions placeholder(@DrawableRes int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideOptions error(@Nullable Drawable drawable) {
    return (GlideOptions) super.error(drawable);
  }

  @Override
  @NonNull
  @CheckResult
  public GlideOptions error(@DrawableRes int resourceId) {
    return (GlideOptions) super.error(resourceId);
  }

  /**
   * true keeps the result out of the memory cache and stops it being served from there; disk
   * caching is set separately by diskCacheStrategy.
   */
  @Override
  @NonNull
  @CheckResult
  public GlideOptions skipMemoryCache(boolean skip) {
    return (GlideOptions) super.skipMemoryCache(skip);
  }

  /**
   * Width and height are the target size in pixels that Glide scales to, in place of the size of
   * the target view.
   */
  @Override
  @NonNull
  @CheckResult
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  /**
   * centerCrop and fitCenter each set the bitmap transformation, so when both are called the later
   * call wins.
   */
  @Override
  @NonNull
  @CheckResult
  public GlideOptions centerCrop() {
    return (GlideOptions) super.centerCrop();
  }

  @Override
  @NonNull
  @CheckResult
  public GlideOptions fitCenter() {
    return (GlideOptions) super.fitCenter();
  }

  /**
   * RequestOptions copies itself with Object.clone(), so the copy keeps this class and the casts
   * here hold.
   */
  @Override
  @NonNull
  @CheckResult
  public GlideOptions apply(@NonNull RequestOptions other) {
    return (GlideOptions) super.apply(other);
  }

  @Override
  @CheckResult
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }
}
