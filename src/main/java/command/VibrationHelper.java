/*
 * Static helpers for vibration commands: game pad key detection through key codes read by
 * reflection, a level check, and loading the effect text for a level from raw resources.
 */
package command;

import android.content.Context;
import android.os.Environment;

import com.zennevo.uiengine.R;
import com.zennevo.uiengine.keyguard.opengl.util.TextResourceReader;

import app.util.ReflectUtil;

public class VibrationHelper {
    /**
     * This path is built once at class load from the external storage directory.
     */
    public static final String vibrationTestPath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/testVib.zip";

    public static final int gamePadLeftKeyCode = ReflectUtil.getStaticIntField(
            "android.view.KeyEvent", "KEYCODE_GAME_PAD_LEFT");

    public static final int gamePadRightKeyCode = ReflectUtil.getStaticIntField(
            "android.view.KeyEvent", "KEYCODE_GAME_PAD_RIGHT");

    public static boolean isGamePadKey(int keyCode) {
        return keyCode == gamePadLeftKeyCode || keyCode == gamePadRightKeyCode;
    }

    public static boolean isValidLevel(int level) {
        return level == 1 || level == 2 || level == 3;
    }

    public static String loadVibrationText(Context context, int level){
        int resId;
        // Levels 1, 2 and 3 map to the low, mid and high resources; any other level returns an
        // empty string without reading a resource.
        switch(level) {
            case 1:
                resId = R.raw.vib_low;
                break;
            case 2:
                resId = R.raw.vib_mid;
                break;
            case 3:
                resId = R.raw.vib_high;
                break;
            default:
                return "";
        }

        return TextResourceReader.readTextFileFromResource(context, resId);
    }
}
