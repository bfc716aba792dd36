// Stand-in for the tracker SDK's test switches (com.vivo.vcode.tests.TestUtil).
package com.vivo.vcode.tests;

import com.vivo.vcodeimpl.TrackerConfigImpl;

/**
 * Event contents may be logged only when the tracker was initialised in debug mode.
 */
public final class TestUtil {
    private TestUtil() {
    }

    public static boolean isLogSensitiveTestMode() {
        return TrackerConfigImpl.getInstance().isDebug();
    }
}
