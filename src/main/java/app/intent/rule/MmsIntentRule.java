/*
 * Redirects a task intent whose class name contains "mms" to a fixed messaging conversation-list
 * activity, only on overseas builds and only when the telephony check allows launching messaging.
 */
package app.intent.rule;

import android.content.ComponentName;
import android.content.Intent;

import app.core.EngineWidgetRoot;
import app.check.TelephonyUtil;
import app.util.EngineUtils;

public class MmsIntentRule implements IntentRule {
    @Override
    public boolean matches(Intent intent, EngineWidgetRoot root, TaskIntent tIntent) {
        return EngineUtils.isOverseas() && tIntent.className.contains("mms") && TelephonyUtil.shouldLaunchMms(root.getAppContext());
    }

    @Override
    public void apply(Intent intent, EngineWidgetRoot root, TaskIntent tIntent) {
        intent.setComponent(new ComponentName("com.google.android.apps.messaging",
            "com.google.android.apps.messaging.ui.ConversationListActivity"));
    }
}
