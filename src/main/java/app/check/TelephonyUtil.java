/*
 * Reports whether the device's default SMS app is one fixed messaging package. It reads the
 * default package through a reflective call and returns false whenever that lookup or the
 * comparison fails.
 */
package app.check;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.util.EngineLog;

import java.lang.reflect.Method;

public class TelephonyUtil {


    private static String queryDefaultSmsPackage(Context context){
        try {
            @SuppressLint("PrivateApi")
            Class<?> smsClass = Class.forName("android.provider.Telephony$Sms");
            Method method = smsClass.getDeclaredMethod("getDefaultSmsPackage", Context.class);
            // The class object is passed as the receiver, which a static method ignores. Any
            // failure to find or invoke the method is logged and turns into a null result.
            return (String) method.invoke(smsClass, context);

        }catch (Exception e){
            EngineLog.error("TelephonyUtil", "getDefaultSmsPackage error >>" + e.getMessage());
        }
        return null;
    }
    public static boolean shouldLaunchMms(Context context) {
        try {
            final String defPackage = queryDefaultSmsPackage(context);
            // TextUtils.equals treats a null package as unequal to the fixed name, so a failed
            // lookup yields false.
            return TextUtils.equals(defPackage, "com.google.android.apps.messaging");
        } catch (Exception e) {
            EngineLog.error("TelephonyUtil", "check shouldLaunchMms fail: " + e.getMessage());
        }
        return false;
    }

}
