/*
 * Static helpers for the engine: reading engine variables and XML attributes, resolving intents,
 * 2D point geometry, alpha and blend-mode parsing, key-value storage under one fixed directory,
 * and system property reads. System properties go through the SystemProperties class, which is
 * looked up once in the static block at the end of the class. The overseas flag is then derived
 * from that lookup, so the static block has to set the class before it reads any property.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.storage.ValueSharedPreferences;
import app.ui.WidgetException;

import app.data.DataVariable;
import app.data.EvalContext;
import app.data.StateField;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EngineUtils {
    /**
     * Null when the lookup fails, in which case getSystemProperty falls into its catch block and
     * returns the caller's default.
     */
    private static final Class<?> systemPropertiesClass;
    /**
     * The empty string marks "not loaded yet", so getEngineVersion queries the package manager
     * again on each call until it gets a non-empty version name.
     */
    private static String engineVersion = "";
    private static boolean overseas;

    public static boolean isOverseas() {
        return overseas;
    }

    public static class Point2D {
        public double x;
        public double y;

        public Point2D(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Mutates this point in place, while subtract leaves both points unchanged and returns a
         * new one; projectPoint relies on that to avoid changing its inputs.
         */
        public void add(Point2D other) {
            this.x += other.x;
            this.y += other.y;
        }

        Point2D subtract(Point2D other) {
            return new Point2D(this.x - other.x, this.y - other.y);
        }
    }

    public interface ElementCallback {
        void onElement(Element element);
    }

    /**
     * A null or unparseable input returns defaultValue unchanged; "1e3" gives 1000.0.
     */
    public static double parseDouble(String input, double defaultValue) {
        if (input != null) {
            try {
                defaultValue = Double.parseDouble(input);
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    /**
     * Passing root=false skips the square root when only a comparison is needed: from (0,0) to
     * (3,4) gives 25.0, or 5.0 with root=true.
     */
    public static double distance(Point2D from, Point2D to, boolean root) {
        double distanceX = from.x - to.x;
        double distanceY = from.y - to.y;
        double distance = (distanceX * distanceX) + (distanceY * distanceY);
        if (root) {
            return Math.sqrt(distance);
        }
        return distance;
    }

    /**
     * A null result from the variable becomes 0.0, so a missing variable and a stored zero look
     * the same to callers.
     */
    public static double getDoubleValue(String varName, String identifier, EvalContext context) {
        Double value = new DataVariable(varName, identifier, context).get();
        return value == null ? 0.0d : value.doubleValue();
    }

    public static double getDoubleValue(String identifier, EvalContext context) {
        return getDoubleValue(null, identifier, context);
    }

    public static void setDoubleValue(String varName, String identifier, EvalContext context, double value) {
        new DataVariable(varName, identifier, context).set(value);
    }

    public static void setDoubleValue(String identifier, EvalContext context, double value) {
        setDoubleValue(null, identifier, context, value);
    }

    /**
     * Unlike getDoubleValue, this passes through whatever StateField.get returns, with no default.
     */
    public static String getStringValue(String varName, String identifier, EvalContext context) {
        return new StateField(varName, identifier, context).get();
    }

    public static String getStringValue(String identifier, EvalContext context) {
        return getStringValue(null, identifier, context);
    }

    /**
     * True only when both arguments are non-null and at least one activity matches with no query
     * flags.
     */
    public static boolean canResolveIntent(Context ctx, Intent intent) {
        boolean canResolve = false;
        if (!(ctx == null || intent == null)) {
            List<ResolveInfo> acts = ctx.getPackageManager().queryIntentActivities(intent, 0);
            if (acts != null && acts.size() > 0) {
                canResolve = true;
            }
        }
        return canResolve;
    }

    public static ComponentName resolveComponent(Context eContext, Intent intent) {
        if (eContext == null || intent == null) {
            return null;
        }
        List<ResolveInfo> acts = eContext.getPackageManager().queryIntentActivities(intent, 0);
        ComponentName cn = null;
        if (acts == null || acts.size() <= 0) {
            EngineLog.info("EngineUtils", intent + "queryIntentActivity: can not find");
        } else {
            // Only the first activity in the query result is used when several match.
            ResolveInfo resolveInfo = acts.get(0);
            if (!(resolveInfo == null || resolveInfo.activityInfo == null)) {
                cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            }
        }
        return cn;
    }

    /**
     * A null node returns null rather than an empty list, and matching is exact and
     * case-sensitive, so a null tag yields an empty list.
     */
    public static List<Element> getChildElementsByTag(Element node, String tag) {
        if (node == null) {
            return null;
        }
        NodeList childNodes = node.getChildNodes();
        int childCount = childNodes.getLength();
        List<Element> childList = new ArrayList<>();
        for (int i = 0; i < childCount; i++) {
            Node childNode = childNodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) childNode;
                if (childElement.getTagName().equals(tag)) {
                    childList.add(childElement);
                }
            }
        }
        return childList;
    }

    public static void forEachChildElement(Element node, String tag, ElementCallback callback) {
        if (node != null) {
            NodeList childNodes = node.getChildNodes();
            int childCount = childNodes.getLength();
            for (int i = 0; i < childCount; i++) {
                Node childNode = childNodes.item(i);
                // A null tag accepts every child element, and the callback runs in document order.
                if (childNode.getNodeType() == Node.ELEMENT_NODE && (tag == null || TextUtils.equals(childNode.getNodeName(), tag))) {
                    callback.onElement((Element) childNode);
                }
            }
        }
    }

    /**
     * Unlike getChildElementsByTag, the name match here ignores case and stops at the first
     * matching child element.
     */
    public static Element getChildByTag(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        NodeList childs = parent.getChildNodes();
        int len = childs.getLength();
        for (int i = 0; i < len; i++) {
            Node child = childs.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase(tag)) {
                return (Element) child;
            }
        }
        return null;
    }

    public static Element getFirstChildElement(Element parent) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getChildNodes();
        int len = nodes.getLength();
        for (int i = 0; i < len; i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * An expression that evaluates to 0 is treated like a missing one and gives preset, so 0
     * cannot be configured through this path.
     */
    public static double getDoubleFromConfig(Expression defaultValue, EngineWidgetRoot rootWidget, double preset) {
        if (!(defaultValue == null || rootWidget == null)) {
            double curValue = defaultValue.evaluate(rootWidget.getVariables());
            if (curValue != 0.0d) {
                return curValue;
            }
        }
        return preset;
    }

    /**
     * Any exception, including one from a null element, yields "".
     */
    public static String getStringAttribute(Element element, String attr) {
        try {
            return element.getAttribute(attr);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing attribute reads as "" under DOM rules, which fails to parse and yields def, as
     * does any non-numeric text such as "12px".
     */
    public static int getIntAttribute(Element element, String attr, int def) {
        try {
            return Integer.parseInt(element.getAttribute(attr));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getLongAttribute(Element element, String attr, long def) {
        try {
            return Long.parseLong(element.getAttribute(attr));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Follows the same rule as getIntAttribute: text that does not parse yields def.
     */
    public static float getFloatAttribute(Element element, String attr, float def) {
        try {
            return Float.parseFloat(element.getAttribute(attr));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean getBooleanAttribute(Element element, String attr, boolean def) {
        try {
            // A missing attribute yields def; otherwise only the exact lowercase "true" yields
            // true, and "TRUE" yields false.
            String value = element.getAttribute(attr);
            return TextUtils.isEmpty(value) ? def : TextUtils.equals(value, "true");
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Parse failures are rethrown as WidgetException with the attribute name and the element's
     * text, so the caller must handle a missing attribute.
     */
    public static long getLongAttributeOrThrow(Element element, String attr) throws WidgetException {
        try {
            return Long.parseLong(element.getAttribute(attr));
        } catch (NumberFormatException e) {
            throw new WidgetException(String.format("fail to get attribute name: %s of Element %s", new Object[]{attr, element.toString()}));
        }
    }

    /**
     * Calls setNightMode(0) on the view by reflection; if neither lookup succeeds the error is
     * only logged and the view is left as it was.
     */
    public static void forbidNightMode(View view) {
        if (view != null) {
            // Falls back to View when VivoBaseView or its method is unavailable.
            try {
                Class.forName("android.view.VivoBaseView").getDeclaredMethod("setNightMode", new Class[]{Integer.TYPE}).invoke(view, new Object[]{Integer.valueOf(0)});
            } catch (Exception e) {
                try {
                    Class.forName("android.view.View").getDeclaredMethod("setNightMode", new Class[]{Integer.TYPE}).invoke(view, new Object[]{Integer.valueOf(0)});
                } catch (Exception e1) {
                    EngineLog.error("EngineUtils", "forbid night mode error >>" + e1.getMessage());
                }
            }
        }
    }

    /**
     * Scales two 0..255 alphas; a value of 255 or more acts as fully opaque and returns the other
     * operand unchanged. For 128 and 128: 16384 / 255 = 64.25, rounded to 64.
     */
    public static int multiplyAlpha(int alpha, int otherAlpha) {
        if (alpha >= 255) {
            return otherAlpha;
        }
        if (otherAlpha >= 255) {
            return alpha;
        }
        return Math.round(((float) (alpha * otherAlpha)) / 255.0f);
    }

    /**
     * Inserts "_" plus the suffix before the extension (the last dot): "bg.png" with "pressed"
     * gives "bg_pressed.png", and "19.3_9_manifest.xml" with "en" gives "19.3_9_manifest_en.xml".
     * A null name or suffix returns null.
     */
    public static String appendNameSuffix(String name, String suffix) {
        // The name must contain a dot, because a dotless name makes substring(0, -1) throw. The
        // part after the last dot starts with '.', so insertBeforeFirstDot places the suffix right
        // before it.
        if (name == null || suffix == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        return name.substring(0, dot) + insertBeforeFirstDot(name.substring(dot), "_", suffix);
    }

    public static String insertBeforeFirstDot(String source, String separator, String suffix) {
        // The source must contain a dot; with none, indexOf gives -1 and substring
        // throws StringIndexOutOfBoundsException.
        int idx = source.indexOf('.');
        return new StringBuilder(source.substring(0, idx)).append(separator).append(suffix).append(source.substring(idx)).toString();
    }

    /**
     * Two nulls are equal; a null first argument with a non-null second is not.
     */
    public static boolean equalsSafe(Object v1, Object v2) {
        return v1 == v2 || (v1 != null && v1.equals(v2));
    }

    // Projects endPoint onto the segment projectedPoint..startPoint; outside the segment it returns null,
    // or the nearer end of the segment when forceProjectToLine is set.
    public static Point2D projectPoint(Point2D projectedPoint, Point2D startPoint, Point2D endPoint, boolean forceProjectToLine) {
        // Both offsets are new points, so the arguments are not modified.
        Point2D startOffset = startPoint.subtract(projectedPoint);
        Point2D endOffset = endPoint.subtract(projectedPoint);
        double dotProduct = startOffset.x * endOffset.x + startOffset.y * endOffset.y;
        double distance2 = distance(projectedPoint, startPoint, false);
        // The factor is the projection's position along the segment as a fraction of its squared
        // length. For projectedPoint (0,0), startPoint (10,0) and endPoint (4,3): dot = 40,
        // length² = 100, factor 0.4, result (4,0).
        double factor = dotProduct / (distance2 != 0.0d ? distance2 : 1.0d);
        // A zero-length segment divides by 1 instead of 0; its zero start offset gives factor 0,
        // so projectedPoint itself is returned.
        if (!(factor < 0.0d) && !(factor > 1.0d)) {
            startOffset.x *= factor;
            startOffset.y *= factor;
            startOffset.add(projectedPoint);
            return startOffset;
        }
        if (!forceProjectToLine) {
            return null;
        }
        // A factor of at least 0 here means it exceeded 1, so startPoint is the nearer end; with
        // endPoint (15,0) in the example above, factor 1.5 returns (10,0).
        if (factor >= 0.0d) {
            projectedPoint = startPoint;
        }
        return projectedPoint;
    }

    /**
     * Matches enum names ignoring case, so "multiply" gives MULTIPLY; an empty or unknown name
     * gives SRC_OVER.
     */
    public static PorterDuff.Mode parsePorterDuffMode(String porterName) {
        if (TextUtils.isEmpty(porterName)) {
            return PorterDuff.Mode.SRC_OVER;
        }
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_OVER;
        for (PorterDuff.Mode value : PorterDuff.Mode.values()) {
            if (porterName.equalsIgnoreCase(value.name())) {
                return value;
            }
        }
        return mode;
    }

    public static boolean isFaceUnlockColorLegal(String checkResult) {
        EngineLog.debug("EngineUtils", "checkFaceUnlockColorLegality:" + checkResult);
        // Only the exact lowercase strings "dark" and "light" pass.
        return "dark".equals(checkResult) || "light".equals(checkResult);
    }

    /**
     * Drops a trailing ".0" so 3.0 prints as "3", while 2.5 stays "2.5" and 1.0E10 stays "1.0E10"
     * because it does not end with ".0".
     */
    public static String doubleToString(double value) {
        String str = String.valueOf(value);
        return str.endsWith(".0") ? str.substring(0, str.length() - 2) : str;
    }

    /**
     * Always false on a non-foldable device. Otherwise it is true whenever the long-layout bits of
     * screenLayout are anything other than SCREENLAYOUT_LONG_YES.
     */
    public static boolean isUnFoldScreen(Configuration config) {
        if (!DeviceUtils.isFoldable()) {
            EngineLog.debug("EngineUtils", "isUnFoldScreen not fold device ,just return");
            return false;
        }
        int screenLayout = config.screenLayout;
        int screenLayoutLongMask = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        EngineLog.info("EngineUtils", "isUnFoldScreen screenLayout " + screenLayout + ", screenLayoutLongMask " + screenLayoutLongMask);
        return screenLayoutLongMask != Configuration.SCREENLAYOUT_LONG_YES;
    }

    public static boolean floatEquals(float a, float b) {
        // Uses a fixed absolute tolerance of 1e-6, so it suits values near unit scale rather than
        // very large ones.
        return Math.abs(a - b) < 1.0E-6;
    }

    /**
     * All storage helpers open the same fixed directory, and id picks the store inside it. Read
     * failures are logged and return the default: 0 for longs and null for strings, which take no
     * default parameter.
     */
    public static float getFloatFromFile(String key, String id, float defaultValue) {
        try {
            return ValueSharedPreferences.getInstance("/data/bbkcore/unlock/", id).getFloat(key, defaultValue);
        } catch (Exception e) {
            EngineLog.errorWithThrowable("EngineUtils", "getValueFromFile error: ", e);
            return defaultValue;
        }
    }

    public static long getLongFromFile(String key, String id) {
        try {
            return ValueSharedPreferences.getInstance("/data/bbkcore/unlock/", id).getLong(key, 0);
        } catch (Exception e) {
            EngineLog.info("EngineUtils", "saveValueToFile long error: " + e);
            return 0;
        }
    }

    public static int getIntFromFile(String key, String id, int defaultValue) {
        try {
            return ValueSharedPreferences.getInstance("/data/bbkcore/unlock/", id).getInt(key, defaultValue);
        } catch (Exception e) {
            EngineLog.errorWithThrowable("EngineUtils", "getValueFromFile error: ", e);
            return defaultValue;
        }
    }

    public static String getStringFromFile(String key, String id) {
        try {
            return ValueSharedPreferences.getInstance("/data/bbkcore/unlock/", id).getString(key, null);
        } catch (Exception e) {
            EngineLog.info("EngineUtils", "getValueFromFile error: " + e);
            return null;
        }
    }

    /**
     * commit writes synchronously before returning, which is the lint warning suppressed here;
     * failures are only logged.
     */
    @SuppressLint({"ApplySharedPref"})
    public static void saveLongToFile(String key, long value, String id) {
        try {
            ValueSharedPreferences.getInstance("/data/bbkcore/unlock/", id).edit().putLong(key, value).commit();
        } catch (Exception e) {
            EngineLog.info("EngineUtils", "saveValueToFile long error: " + e);
        }
    }

    @SuppressLint({"ApplySharedPref"})
    public static void saveStringToFile(String key, String value, String id) {
        try {
            ValueSharedPreferences.getInstance("/data/bbkcore/unlock/", id).edit().putString(key, value).commit();
        } catch (Exception e) {
            EngineLog.info("EngineUtils", "saveValueToFile error: " + e);
        }
    }

    public static int getMetaDataInt(PackageManager pm, String packageName, String key) {
        int result = 0;
        try {
            // Without GET_META_DATA metaData is null. Returns 0 for a
            // missing package, missing metadata or a missing key.
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (!(info == null || info.metaData == null)) {
                result = info.metaData.getInt(key, 0);
                EngineLog.info("EngineUtils", "getStringMetaData pkg: " + packageName + " Key:" + key + " res: " + result);
            }
        } catch (Exception e) {
            EngineLog.error("EngineUtils", "getMetaData e: " + e);
        }
        return result;
    }

    /**
     * A null or empty path is false without touching the file system.
     */
    public static boolean isFileExist(String absPath) {
        if (TextUtils.isEmpty(absPath)) {
            return false;
        }
        boolean isExist = false;
        try {
            if (new File(absPath).exists()) {
                isExist = true;
            }
            return isExist;
        } catch (Exception ex) {
            EngineLog.errorWithThrowable("EngineUtils", "isFileExist: ", ex);
            return false;
        }
    }

    @SuppressLint("PrivateApi")
    private static Class<?> getSystemPropertiesClass() {
        try {
            // Loaded by name because the class is not reachable through the public SDK.
            return Class.forName("android.os.SystemProperties");
        } catch (Exception e) {
            EngineLog.error("EngineUtils", "getSystemPropertiesClass error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Any failure, including a null systemPropertiesClass, is logged and returns def.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            return (String) systemPropertiesClass.getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{key, def});
        } catch (Exception e) {
            EngineLog.error("EngineUtils", "getProperty error: " + key + " ," + e.getMessage());
            return def;
        }
    }

    /**
     * Only a no-argument method declared directly on the named class is found; the class object
     * passed as receiver is ignored for a static call. Reflection errors propagate to the caller.
     */
    public static String invokeStaticStringMethod(String staticClass, String methodName) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName(staticClass);
        return (String) clazz.getDeclaredMethod(methodName, new Class[0]).invoke(clazz, new Object[0]);
    }

    public static String getEngineVersion(Context context) {
        if ("".equals(engineVersion)) {
            try {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    // Queries the engine's own package; a missing package is only logged and
                    // leaves the cached value empty.
                    PackageInfo packageInfo = pm.getPackageInfo("com.zennevo.uiengine", 0);
                    if (packageInfo != null) {
                        String version = packageInfo.versionName;
                        if (!TextUtils.isEmpty(version)) {
                            engineVersion = version;
                        } else {
                            engineVersion = "";
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                EngineLog.error("EngineUtils", "error(no such package) happend when get version!");
            }
        }
        return engineVersion;
    }

    static {
        // Must come first: the next line calls getSystemProperty, which reads this field.
        systemPropertiesClass = getSystemPropertiesClass();
        // Any value containing "yes" counts as overseas; a failed read returns "no", which gives
        // false.
        overseas = getSystemProperty("ro.vivo.product.overseas", "no").contains("yes");
    }
}
