// Stand-in for the phone vendor's framework class android.util.FtDeviceInfo, which the engine reads by
// reflection (app.util.DeviceUtils) to learn the device type. Here the type comes from the Java
// system property "uiengine.deviceType" (phone, tablet or foldable), phone when unset.
package android.util;

/**
 * Tells the kind of device: "phone", "tablet" or "foldable".
 */
public class FtDeviceInfo {
    public static String getDeviceType() {
        return System.getProperty("uiengine.deviceType", "phone");
    }
}
