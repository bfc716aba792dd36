package font.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.File;

/**
 * Picks the best matching font entry for a style and creates typefaces from font resources.
 */
class TypefaceCompatBase {
    /**
     * Lets findBest score FontFileResourceEntry and FontInfo arrays with one routine, reading
     * weight and slant through this adapter.
     */
    private interface FontScorer<T> {

        /**
         * Should return the weight of the entry
         *
         * @param t the entry itself
         * @return the weight
         */
        int getWeight(T t);

        /**
         * Should return if the entry is italic or not
         *
         * @param t the entry itself
         * @return true if italic, false if not
         */
        boolean isItalic(T t);
    }

    /**
     * Finds the most matching font to the properties given by {@code style} inside a family. If
     * there is an exact match (that is, weight and slant given by style are equal to one of the
     * contained fonts), such a font will be returned. Otherwise, will iterate through all fonts
     * inside the family looking for the closest one.
     */
    private FontFileResourceEntry findBestFamilyEntry(FontFamilyFilesResourceEntry family, int style) {
        return findBest(family.getEntries(), style, new FontScorer<FontFileResourceEntry>() {
            @Override
            public int getWeight(FontFileResourceEntry entry) {
                return entry.getWeight();
            }

            @Override
            public boolean isItalic(FontFileResourceEntry entry) {
                return entry.isItalic();
            }
        });
    }

    private static <T> T findBest(T[] entries, int style, FontScorer<T> scorer) {
        // Only the BOLD bit matters for weight: 700 if set, otherwise 400. ITALIC alone decides
        // the wanted slant.
        final int wantedWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        final boolean wantItalic = (style & Typeface.ITALIC) != 0;

        T best = null;
        int bestScore = Integer.MAX_VALUE;
        for (T entry : entries) {
            final int weightDiff = Math.abs(scorer.getWeight(entry) - wantedWeight);
            // Weight distance counts double and a slant mismatch adds only 1, so any weight gap
            // outranks slant. Wanting 700 italic, a 700 upright entry scores 1 and a 600 italic
            // entry scores 200.
            final int score = weightDiff * 2 + (wantItalic == scorer.isItalic(entry) ? 0 : 1);
            // The strict comparison keeps the earliest entry on a tie. An empty array leaves best
            // null.
            if (best == null || bestScore > score) {
                best = entry;
                bestScore = score;
            }
        }

        return best;
    }

    /**
     * Creates a {@link Typeface} using a font family specification. It will chose the best font to
     * use from the family using the given style.
     */
    public Typeface createTypeface(Context context, FontFamilyFilesResourceEntry family, Resources resources,
            int style) {
        FontFileResourceEntry bestEntry = findBestFamilyEntry(family, style);
        // Null means the family has no fonts to choose from.
        if (bestEntry == null) {
            return null;
        }
        return TypefaceCompat.createFromResourcesFontFile(context, resources,
                bestEntry.getResourceId(), bestEntry.getFileName(), style);
    }

    /**
     * Not supported by this base implementation; always throws.
     */
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontInfo[] entries, int style) {
        // Throwing null raises a NullPointerException at this point.
        throw null;
    }

    /**
     * Finds the entry closest to the weight and slant requested by {@code style}.
     */
    protected FontInfo findBestEntry(FontInfo[] entries, int style) {
        return findBest(entries, style, new FontScorer<FontInfo>() {
            @Override
            public int getWeight(FontInfo entry) {
                return entry.getWeight();
            }

            @Override
            public boolean isItalic(FontInfo entry) {
                return entry.isItalic();
            }
        });
    }

    /**
     * Creates a {@link Typeface} by copying a raw font resource into a temporary file.
     * @param context Context
     * @param resources Resources to read the raw font resource from
     * @param resourceId Identifier of the raw font resource
     * @param path File name of the font entry
     * @param style Style used to retrieve the font.
     * @return The created {@link Typeface}, or null on failure.
     */
    public Typeface createFromResourcesFontFile(
            Context context, Resources resources, int resourceId, String path, int style) {
        File tmpFile = TypefaceCompatUtil.createFontTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.writeRawResourceToFile(tmpFile, resources, resourceId)) {
                return null;
            }

            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            // The typeface could not be created from the temporary file; return null.
            return null;
        } finally {
            // Runs on every path, including after a typeface was created, so no temporary file
            // stays in the cache directory.
            tmpFile.delete();
        }
    }
}
