// Stand-in for the tracker SDK's reporter of its own failures
// (com.vivo.vcodeimpl.event.quality.QualityEventReporter): each failure, with its code, is logged
// as a warning instead of being sent.
package com.vivo.vcodeimpl.event.quality;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.logcat.LogUtil;

/**
 * Codes seen in the stores: 3 exception, 15 no database, 16 delete failed.
 */
public final class QualityEventReporter {
    private static final String TAG = RuleUtil.genTag(QualityEventReporter.class);
    private static final QualityEventReporter INSTANCE = new QualityEventReporter();

    private QualityEventReporter() {
    }

    public static QualityEventReporter getInstance() {
        return INSTANCE;
    }

    public void reportModuleError(String moduleId, int code) {
        LogUtil.w(TAG, "module " + moduleId + " error " + code);
    }

    public void reportErrorCount(String moduleId, int code, int count) {
        LogUtil.w(TAG, "module " + moduleId + " error " + code + " for " + count + " events");
    }

    public void reportEventError(String moduleId, int code, String eventId) {
        LogUtil.w(TAG, "module " + moduleId + " event " + eventId + " error " + code);
    }
}
