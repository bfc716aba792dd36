/*
 * Caches Typeface objects in one static Hashtable, so each font file or asset is created once per
 * process. Both lookups share the same keys, so a file path and an asset name that are equal
 * strings return the same entry.
 */
package com.vivo.videoshortprocess.text;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String fontPath) {
        Typeface tf = fontCache.get(fontPath);
        if (tf == null) {
            try {
                tf = Typeface.createFromFile(fontPath);
            } catch (Exception e) {
                // A failed load returns null and caches nothing, so the next call retries it.
                return null;
            }
            fontCache.put(fontPath, tf);
        }
        return tf;
    }

    public static Typeface get(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            }
            catch (Exception e) {
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
