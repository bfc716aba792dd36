/*
 * Turns an Intent element from a widget layout into an Android Intent, or into null when no
 * acceptable target is found. parseElement copies attributes into the public fields, and when the
 * attributes are absent animated defaults to true and flags to -1. toIntent builds the Intent from
 * these fields, runs the shared RuleChain, which can make it explicit and redirect it, and
 * reapplies the MIME type. It then passes the Intent through verifySecurity. That step turns call
 * actions into dial, lets four listed third-party activities through unchecked, and otherwise
 * requires a resolvable, exported target that is not the excluded launcher component.
 */
package app.intent.rule;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;
import app.util.EngineLog;

import org.w3c.dom.Element;

public class TaskIntent {

    private static final String[] BLACKLIST_SCHEMES =
            {"http", "file", "mailto", "smsto", "intent", "android-app", "package"};
    public static String TAG_INTENT = "Intent";

    public static String ATTR_ACTION = "action";
    public static String ATTR_ANIM = "anim";
    public static String ATTR_CATEGORY = "category";
    public static String ATTR_CLASS = "class";
    public static String ATTR_PACKAGE = "package";
    public static String ATTR_ID = "id";
    public static String ATTR_NAME = "name";
    public static String ATTR_TYPE = "type";
    public static String ATTR_URI = "uri";
    public static String ATTR_FLAG = "flag";

    public static String WECHAT_PACKAGE = "com.tencent.mm";
    public static String WECHAT_SCAN_ACTIVITY = "com.tencent.mm.plugin.scanner.ui.BaseScanUI";
    public static String WECHAT_COIN_PURSE_ACTIVITY = "com.tencent.mm.plugin.offline.ui.WalletOfflineCoinPurseUI";
    public static String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    public static String ALIPAY_SCAN_ACTIVITY = "com.alipay.mobile.scan.as.main.MainCaptureActivity";
    public static String ALIPAY_FAST_START_ACTIVITY = "com.eg.android.AlipayGphone.FastStartActivity";

    public String action;
    public boolean animated;
    public String category;
    public String className;
    public String packageName;
    public String id;
    public String name;
    public String type;
    public Uri uri;
    public int flags;
    /**
     * Applied with this object as the TaskIntent, so the rules read packageName and className from
     * these fields.
     */
    private RuleChain ruleChain = new RuleChain();

    /**
     * 解析widget对应的Intent标签
     */
    public static Intent parseIntent(Element element, EngineWidgetRoot widget) {
        // parseElement returns an object for any non-null element; the result here is null when
        // toIntent rejects the intent.
        if (element == null) return null;
        Element intentElement = EngineUtils.getChildByTag(element, TAG_INTENT);
        if (intentElement == null) return null;
        TaskIntent taskIntent = TaskIntent.parseElement(intentElement);
        return taskIntent.toIntent(widget);
    }

    /**
     * 处理电话Uri
     */
    private void handleTelUri(Intent intent) {
        if (uri != null && !TextUtils.isEmpty(action)) {
            // startsWith also accepts longer actions beginning with the CALL action string; any
            // match is turned into DIAL, which opens the dialer instead of placing the call.
            if (action.startsWith(Intent.ACTION_CALL)) {
                EngineLog.info("Task", "handleTelUri to dial");
                intent.setAction(Intent.ACTION_DIAL);
            }
        }
    }

    private boolean inBlacklist(Uri uri) {
        if (this.uri == null) return false;
        boolean res = false;
        for (String item : BLACKLIST_SCHEMES) {
            if (uri.toString().startsWith(item)) {
                res = true;
                break;
            }
        }
        EngineLog.debug("Task", "inBlacklist res:" + res);
        return res;
    }

    /**
     * 从Intent标签解析
     */
    public static TaskIntent parseElement(Element element) {
        if (element == null) return null;
        TaskIntent taskIntent = new TaskIntent();
        taskIntent.action = element.getAttribute(ATTR_ACTION);
        // A missing or empty anim attribute means animated. Otherwise Boolean.valueOf gives true
        // only for "true", ignoring case, so "yes" reads as false.
        if (TextUtils.isEmpty(element.getAttribute(ATTR_ANIM))) {
            taskIntent.animated = true;
        } else {
            taskIntent.animated = Boolean.valueOf(element.getAttribute(ATTR_ANIM)).booleanValue();
        }
        taskIntent.category = element.getAttribute(ATTR_CATEGORY);
        taskIntent.className = element.getAttribute(ATTR_CLASS);
        taskIntent.packageName = element.getAttribute(ATTR_PACKAGE);
        taskIntent.id = element.getAttribute(ATTR_ID);
        taskIntent.name = element.getAttribute(ATTR_NAME);
        taskIntent.type = element.getAttribute(ATTR_TYPE);
        String uriField = element.getAttribute(ATTR_URI);
        if (!TextUtils.isEmpty(uriField)) {
            taskIntent.uri = Uri.parse(uriField);
        }
        String flag = element.getAttribute(ATTR_FLAG);
        if (TextUtils.isEmpty(flag)) {
            // -1 is the marker toIntent uses to choose default flags; a non-numeric attribute
            // makes parseInt throw out of this method.
            taskIntent.flags = -1;
        } else {
            taskIntent.flags = Integer.parseInt(flag);
        }
        return taskIntent;
    }

    /**
     * 验证组件安全
     */
    private Intent verifySecurity(Intent intent, EngineWidgetRoot widget) {
        if (intent == null || widget == null || widget.getAppContext() == null) {
            return null;
        }
        handleTelUri(intent);
        PackageManager pm = widget.getAppContext().getPackageManager();
        String msg = "";
        ActivityInfo act = intent.resolveActivityInfo(pm, PackageManager.MATCH_DEFAULT_ONLY);
        // 微信、支付宝的扫码和付款页面使用普通的Intent
        if ((TextUtils.equals(WECHAT_PACKAGE, packageName) && (TextUtils.equals(WECHAT_COIN_PURSE_ACTIVITY, className) || TextUtils.equals(WECHAT_SCAN_ACTIVITY, className)))
                || (TextUtils.equals(ALIPAY_PACKAGE, packageName) && (TextUtils.equals(ALIPAY_FAST_START_ACTIVITY, className) || TextUtils.equals(ALIPAY_SCAN_ACTIVITY, className)))) {
            // These four activities return before any export check, even if they do not resolve.
            return intent;
        }

        // if intent is explicit, then receiver must be exported
        if ((intent.getComponent() != null && act == null)) {
            msg = "verifySecurity failed,comp" + intent.getComponent().toString();
        } else if (act != null && !act.exported) {
            msg = "verifySecurity failed,comp not exported";
        } else {
            // Reached for an implicit intent with no resolved activity, or for a resolved exported
            // one; the default-only resolution must also be exported.
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null || !info.activityInfo.exported) {
                msg = "verifySecurity failed,activity not export";
            } else {
                // 排除平行空间分身模式下的全局启动器组件
                ComponentName targetCN = intent.resolveActivity(pm);
                // Rejects the intent when the platform would pick this one launcher component,
                // even if it is exported.
                if (targetCN != null && targetCN.flattenToString()
                        .equals("com.bbk.launcher2/com.bbk.virtualsystem.VirtualSystemLauncher")) {
                    msg = "verifySecurity failed,atomic comp";
                } else {
                    // content uri: drop the uri permission grant flags
                    if (uri != null && uri.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
                        // Both grant flags are cleared, so a content URI from the layout carries
                        // no read or write grant to the target.
                        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        EngineLog.warning("Task", "verifySecurity remove secure permission");
                    }
                    EngineLog.info("Task", "verifySecurity passed");
                    return intent;
                }
            }
        }
        // Every failing branch leaves its message here and returns null.
        EngineLog.warning("Task", msg);
        return null;
    }

    /**
     * 将构造交给Intent参数
     *
     * @return null when invalid
     */
    public Intent toIntent(EngineWidgetRoot widget) {
        // call log type: open the dial app resolved by android default.
        if (type.contains("vnd.android.cursor.dir/calls")) {
            // Any type containing the call-log directory type short-circuits: action, URI, rules,
            // the flag attribute and the security checks are all skipped in favour of a bare DIAL
            // intent.
            Intent callLogIntent = new Intent(Intent.ACTION_MAIN);
            callLogIntent.setAction(Intent.ACTION_DIAL);
            callLogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return callLogIntent;
        }

        Intent resultIntent = null;
        // With an empty action no Intent is built and null is returned.
        if (!TextUtils.isEmpty(action)) {
            Intent intent;
            if (!inBlacklist(uri)) {
                intent = new Intent(action, uri);
            } else {
                intent = new Intent(action);
            }
            // Example: no flag attribute and anim="false" give CLEAR_TOP, SINGLE_TOP, NO_ANIMATION
            // and NEW_TASK, while flag="4" is set exactly as given, with no NEW_TASK added.
            if (flags == -1) {
                if (!animated) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else {
                intent.setFlags(flags);
            }
            if (!TextUtils.isEmpty(category)) {
                intent.addCategory(category);
            }
            // Rules run after flags and category but before the type, so the type is combined with
            // whatever data the rules left.
            ruleChain.applyRules(intent, widget, this);
            if (!TextUtils.isEmpty(type)) {
                // setType alone would clear the data Uri set above, so the Uri is set again with it.
                intent.setDataAndType(intent.getData(), type);
            }
            resultIntent = verifySecurity(intent, widget);
        }
        return resultIntent;
    }
}
