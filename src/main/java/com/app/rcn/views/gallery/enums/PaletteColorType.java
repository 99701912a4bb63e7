package com.app.rcn.views.gallery.enums;

/**
 * Which swatch of an image's palette the full-screen gallery colours its background with.
 */
public enum PaletteColorType {
    VIBRANT,
    LIGHT_VIBRANT,
    DARK_VIBRANT,
    MUTED,
    LIGHT_MUTED,
    DARK_MUTED
}
