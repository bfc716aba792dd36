/*
 * Rewrites a task intent on overseas builds when its package is one of the mapped packages and the
 * original intent does not resolve. apply swaps in the replacement package; the dialer entry also
 * switches to the dial action and drops the task's category, while every other entry becomes a
 * launcher main intent. The explicit component is then cleared and set again from resolving the
 * rewritten intent, staying unset if nothing resolves.
 */
package app.intent.rule;

import android.content.ComponentName;
import android.content.Intent;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;
import app.util.EngineLog;

import java.util.HashMap;
import java.util.Map;

public class OverseaPackageRule implements IntentRule {
    /**
     * Keys are the task intent's package names and values the packages used instead when the key
     * cannot be resolved.
     */
    private static Map<String, String> PACKAGE_MAP = new HashMap<>();
    private static Map<String, String> ACTION_MAP = new HashMap<>();
    static {
        PACKAGE_MAP.put("com.android.contacts",  "com.google.android.contacts");
        PACKAGE_MAP.put("com.android.dialer",  "com.google.android.dialer");
        PACKAGE_MAP.put("com.android.mms",  "com.google.android.apps.messaging");
        PACKAGE_MAP.put("com.vivo.email",  "com.google.android.gm");
        PACKAGE_MAP.put("com.android.filemanager",  "com.google.android.apps.nbu.files");
        PACKAGE_MAP.put("com.android.BBKClock",  "com.android.deskclock");
        PACKAGE_MAP.put("com.vivo.browser",  "com.android.chrome");
        PACKAGE_MAP.put("com.bbk.calendar",  "com.google.android.calendar");
        PACKAGE_MAP.put("com.android.bbkcalculator",  "com.vivo.calculator");
        PACKAGE_MAP.put("com.android.notes",  "com.vivo.notes");
        PACKAGE_MAP.put("com.bbk.appstore",  "com.android.vending");
        PACKAGE_MAP.put("com.android.bbksoundrecorder",  "com.vivo.soundrecorder");

        // Packages that need a specific action instead of the launcher main action; its one key is
        // also in PACKAGE_MAP.
        ACTION_MAP.put("com.android.dialer",  "android.intent.action.DIAL");
    }
    @Override
    public boolean matches(Intent intent, EngineWidgetRoot root, TaskIntent tIntent) {
        return EngineUtils.isOverseas() && PACKAGE_MAP.containsKey(tIntent.packageName) && !EngineUtils.canResolveIntent(root.getAppContext(), intent);
    }

    @Override
    public void apply(Intent intent, EngineWidgetRoot root, TaskIntent tIntent) {
        EngineLog.info("TaskIntentTierOverseaRule", intent + "do not exist , change to t1");
        intent.setPackage(PACKAGE_MAP.get(tIntent.packageName));
        if (ACTION_MAP.containsKey(tIntent.packageName)) {
            intent.setAction(ACTION_MAP.get(tIntent.packageName));
            intent.removeCategory(tIntent.category);
        } else {
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
        }
        // An explicit component takes precedence over package and action, so it is cleared before
        // resolving the rewritten intent.
        intent.setComponent(null);
        ComponentName componentName = EngineUtils.resolveComponent(root.getAppContext(), intent);
        if (componentName != null) {
            intent.setComponent(componentName);
        }
    }
}
