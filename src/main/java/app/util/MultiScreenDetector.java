/*
 * Finds and caches the logical width and height of a display chosen by screen id, reading hidden
 * Display methods by reflection. getDisplayWidth and getDisplayHeight first check the cache and,
 * on a miss, scan the displays, then store both dimensions from the found DisplayInfo. A value of
 * -1 means the size could not be found. Entries are never removed, and a positive size, once
 * cached, is returned without querying again.
 */
package app.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class MultiScreenDetector {
    private static final HashMap<Integer, DisplaySize> displaySizeCache = new HashMap();

    private static class DisplaySize {
        public int width;
        public int height;

        private DisplaySize() {
            this.width = 0;
            this.height = 0;
        }
    }

    /**
     * Only internal displays are considered. Screen id 4096 picks the one whose unique id is
     * "local:secondary", and screen id 0 picks the first with any other non-null unique id. Any
     * other id, or an exception during the scan, returns null.
     */
    private static DisplayInfo getDisplayInfoByScreenId(Context context, int screenId) {
        if (context == null) {
            EngineLog.warning("MultiScreenDetector", "getDisplayScreenWidthByScreenId context is null");
            return null;
        }
        try {
            Display[] displays = getDisplays(context);
            if (displays != null) {
                for (Display display : displays) {
                    DisplayInfo displayInfo;
                    EngineLog.debug("MultiScreenDetector", "getDisplayInfoByScreenId: display====" + display);
                    Object uniqueIdObject = ReflectUtils.invokeMethod(display, ReflectUtils.getMethod(Display.class, "getUniqueId"));
                    if (uniqueIdObject != null) {
                        String uniqueId = uniqueIdObject.toString();
                        EngineLog.debug("MultiScreenDetector", "getDisplayInfoByScreenId: uniqueId=" + uniqueId);
                        Method getType = ReflectUtils.getMethod(Display.class, "getType");
                        if (getType != null) {
                            int typeValue = ((Integer) ReflectUtils.invokeMethod(display, getType)).intValue();
                            EngineLog.debug("MultiScreenDetector", "getDisplayInfoByScreenId: typeValue=" + typeValue);
                            // The TYPE_INTERNAL constant is read reflectively and compared with
                            // the display's reflected type on every loop pass.
                            Field internalField = Class.forName("android.view.Display").getField("TYPE_INTERNAL");
                            if (internalField != null && typeValue == internalField.getInt(null)) {
                                if (screenId == 4096) {
                                    if ("local:secondary".equals(uniqueId)) {
                                        displayInfo = new DisplayInfo();
                                        ReflectUtils.invokeMethod(display, ReflectUtils.getMethod(Display.class, "getDisplayInfo", DisplayInfo.class), displayInfo);
                                        return displayInfo;
                                    }
                                } else if (screenId == 0 && !"local:secondary".equals(uniqueId)) {
                                    displayInfo = new DisplayInfo();
                                    ReflectUtils.invokeMethod(display, ReflectUtils.getMethod(Display.class, "getDisplayInfo", DisplayInfo.class), displayInfo);
                                    return displayInfo;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            EngineLog.debug("MultiScreenDetector", "getDisplayInfoByScreenId: error" + e.toString());
        }
        return null;
    }

    public static int getDisplayHeight(Context context, int screenId) {
        int height = getCachedSize(screenId, false);
        // Zero or negative means no usable cached height, so the displays are scanned again.
        if (height > 0) {
            return height;
        }
        DisplayInfo displayInfo = getDisplayInfoByScreenId(context, screenId);
        if (displayInfo != null) {
            // Both dimensions are cached even though only the height is returned, so a following
            // getDisplayWidth for the same id is served from the cache.
            cacheDisplaySize(screenId, displayInfo.logicalWidth, displayInfo.logicalHeight);
            return displayInfo.logicalHeight;
        }
        EngineLog.debug("MultiScreenDetector", "saveDisPlaySize() null ");
        return -1;
    }

    public static int getDisplayWidth(Context context, int screenId) {
        int width = getCachedSize(screenId, true);
        if (width > 0) {
            return width;
        }
        DisplayInfo displayInfo = getDisplayInfoByScreenId(context, screenId);
        if (displayInfo != null) {
            cacheDisplaySize(screenId, displayInfo.logicalWidth, displayInfo.logicalHeight);
            return displayInfo.logicalWidth;
        }
        return -1;
    }

    /**
     * Returns -1 for an unknown id. A known id can return 0 for a dimension that was never
     * positive, which callers treat as a miss.
     */
    private static int getCachedSize(int screenId, boolean getWidth) {
        if (!displaySizeCache.containsKey(screenId)) {
            return -1;
        }
        DisplaySize info = displaySizeCache.get(screenId);
        if (info == null) {
            return -1;
        }
        return getWidth ? info.width : info.height;
    }

    private static Display[] getDisplays(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        try {
            // From API 33 the value of the DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED field is passed
            // as the category, with an empty value sent as null. Earlier versions use the
            // no-argument query. Any exception yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String sysCategoryAllIncludingDisabled = DisplayManager.class.getDeclaredField("DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED").get(null).toString();
                return dm.getDisplays(TextUtils.isEmpty(sysCategoryAllIncludingDisabled) ? null : sysCategoryAllIncludingDisabled);
            }
            return dm.getDisplays();
        } catch (Exception e) {
            EngineLog.error("MultiScreenDetector", "getDisplays  exception :: " + e.getLocalizedMessage());
            return null;
        }
    }

    private static void cacheDisplaySize(int screenId, int width, int height) {
        // Non-positive dimensions never overwrite stored ones. A call with width 0 and height 2000
        // updates only the height of an existing entry, or creates an entry with width 0.
        if (width > 0 || height > 0) {
            EngineLog.debug("MultiScreenDetector", "saveDisPlaySize() width: " + width + " , height: " + height);
            DisplaySize info = null;
            if (displaySizeCache.containsKey(screenId)) {
                info = displaySizeCache.get(screenId);
            }
            if (info == null) {
                info = new DisplaySize();
                displaySizeCache.put(screenId, info);
            }
            if (width > 0) {
                info.width = width;
            }
            if (height > 0) {
                info.height = height;
            }
        }
    }
}
