// Stand-in for the tracker SDK's user-tag store (com.vivo.vcodeimpl.usertag.UserTagManager).
package com.vivo.vcodeimpl.usertag;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Keeps the tag the host set last, for the process's lifetime.
 */
public final class UserTagManager {
    private static final String TAG = RuleUtil.genTag(UserTagManager.class);
    private static volatile String userTag;

    private UserTagManager() {
    }

    public static void setUserTag(String tag) {
        userTag = tag;
        LogUtil.i(TAG, "user tag " + tag);
    }
}
