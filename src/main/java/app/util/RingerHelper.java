/*
 * Reports the device ringer mode through the audio service, which is fetched on the first query
 * and reused after that.
 */
package app.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Ringer helper class.
 */
public class RingerHelper {

    private AudioManager audioManager = null;

    private Context context;

    public RingerHelper(Context context) {
        this.context = context;
    }

    /**
     * 私有方法,获取声音模式
     */
    private int getRingerMode() {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager.getRingerMode();
    }

    /**
     * 是否为普通（响铃）模式
     */
    public boolean isNormalMode() {
        return getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * 是否不是静音模式
     */
    public boolean isNotSilent() {
        // Vibrate mode counts as not silent but is not normal, so the two checks give different
        // answers only in that mode.
        return getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

}
