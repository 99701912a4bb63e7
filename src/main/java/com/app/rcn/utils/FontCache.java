package com.app.rcn.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, kept so each font file is read once.
 */
public class FontCache {

    private static final String TAG = FontCache.class.getSimpleName();
    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * @param fontPath path inside the assets, e.g. "fonts/SF-UI-Text-Regular.otf"
     * @return the typeface, or null when the asset cannot be loaded
     */
    public static synchronized Typeface get(String fontPath, Context context) {
        Typeface typeface = fontCache.get(fontPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            } catch (Exception e) {
                Log.e(TAG, "Could not load font " + fontPath, e);
                return null;
            }
            fontCache.put(fontPath, typeface);
        }
        return typeface;
    }
}
