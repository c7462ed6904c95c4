/*
 * Caches typefaces by file name in a static map, so each font under assets/fonts is created from
 * assets once per process.
 */
package com.telrelia.treeofwords.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from assets/fonts, each created once.
 */
public class FontCache {

    private static final Map<String, Typeface> fontCache = new HashMap<>();

    public static synchronized Typeface get(String name, Context context) {
        Typeface typeface = fontCache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            } catch (Exception ex) {
                Util.logError(ex);
                // A failed load is logged and returns null without being cached, so the next call
                // tries again.
                return null;
            }
            fontCache.put(name, typeface);
        }
        return typeface;
    }
}
