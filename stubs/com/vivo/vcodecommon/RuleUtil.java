// Stand-in for the tracker SDK's rule helpers (com.vivo.vcodecommon.RuleUtil): log tags and the
// checks on module ids, event ids and payload sizes.
package com.vivo.vcodecommon;

import java.util.regex.Pattern;

/**
 * Module ids are 1 to 32 word characters (they name tables); event ids are 1 to 64 word
 * characters, '|', '.' or '-', e.g. "A596|10001".
 */
public final class RuleUtil {
    private static final Pattern MODULE_ID = Pattern.compile("\\w{1,32}");
    private static final Pattern EVENT_ID = Pattern.compile("[\\w|.-]{1,64}");
    private static final int MAX_FILE_SIZE = 1024 * 1024;

    private RuleUtil() {
    }

    public static String genTag(Class<?> cls) {
        return "VCode." + cls.getSimpleName();
    }

    public static boolean isLegalModuleId(String moduleId) {
        return moduleId != null && MODULE_ID.matcher(moduleId).matches();
    }

    public static boolean isLegalEventId(String eventId) {
        return eventId != null && EVENT_ID.matcher(eventId).matches();
    }

    public static boolean isLegalFileSize(int size) {
        return size > 0 && size <= MAX_FILE_SIZE;
    }
}
