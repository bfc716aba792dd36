/*
 * Redirects a dialer target to the contacts package when the device reports contacts and dialer as
 * one combined app and the original intent cannot be resolved. matches checks three conditions,
 * stopping at the first that fails. apply rewrites the package and class name, then sets a
 * component explicitly if the platform resolves one. The redirect map is static and shared by
 * every instance.
 */
package app.intent.rule;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;
import app.util.EngineLog;

import java.util.HashMap;
import java.util.Map;

public class DialerRule implements IntentRule {

    /**
     * Keys are original target packages and values are replacement packages; matches requires the
     * key to be present, so the get calls in apply find a value for any matched intent.
     */
    private static Map<String, String> dialerPackageMap = new HashMap<>();

    static {
        // when contacts and dialer are combined, an unresolvable
        // com.android.dialer target is redirected to com.android.contacts
        dialerPackageMap.put("com.android.dialer", "com.android.contacts");
    }

    private boolean isCombinedContacts(Context context) {
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();
        int combined = EngineUtils.getMetaDataInt(pm, "com.android.contacts", "vivo.contacts.combine_contacts_dialer");
        // Only a metadata value of exactly 1 counts as combined; any other number returns false.
        if (combined == 1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matches(Intent intent, EngineWidgetRoot widget, TaskIntent taskIntent) {
        return (isCombinedContacts(widget.getAppContext()) &&
                dialerPackageMap.containsKey(taskIntent.packageName) &&
                !EngineUtils.canResolveIntent(widget.getAppContext(), intent));
    }

    @Override
    public void apply(Intent intent, EngineWidgetRoot widget, TaskIntent taskIntent) {
        EngineLog.info("TaskIntentDialerConstantRule", intent + "do not exist , change to os4");
        intent.setPackage(dialerPackageMap.get(taskIntent.packageName));
        intent.setClassName(dialerPackageMap.get(taskIntent.packageName), taskIntent.className);
        ComponentName componentName = EngineUtils.resolveComponent(widget.getAppContext(), intent);
        if (componentName != null) {
            intent.setComponent(componentName);
        }
    }

}
