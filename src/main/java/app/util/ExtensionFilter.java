/*
 * A FilenameFilter that always accepts directories and accepts files whose text after the last
 * dot, lowercased, is in the configured set. For the set {"jpg"}, "photo.JPG" passes,
 * "archive.tar.gz" is checked as "gz", and "README" fails because it has no dot.
 */
package app.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class ExtensionFilter implements FilenameFilter {
    /**
     * Stored exactly as passed to the constructor, while lookups are lowercased, so only lowercase
     * entries can ever match.
     */
    private HashSet<String> extensions = new HashSet();

    public ExtensionFilter(String[] extensions) {
        if (extensions != null) {
            this.extensions.addAll(Arrays.asList(extensions));
        }
    }

    public boolean isAllowedExtension(String extension) {
        return this.extensions.contains(extension.toLowerCase(Locale.US));
    }

    @Override
    public boolean accept(File dir, String name) {
        if (new File(dir + File.separator + name).isDirectory()) {
            return true;
        }
        int extensionIndex = name.lastIndexOf('.');
        if (extensionIndex != -1) {
            return isAllowedExtension(((String) name.subSequence(extensionIndex + 1, name.length())).toLowerCase(Locale.US));
        }
        return false;
    }
}
