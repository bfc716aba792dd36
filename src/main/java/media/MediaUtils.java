/*
 * Reads fields of an AudioPlaybackConfiguration through reflection, looking each getter up by name
 * on the runtime class. Both methods return -233 when the getter is not found or when invoking it
 * throws.
 */
package media;

import android.media.AudioPlaybackConfiguration;

import app.util.EngineLog;
import app.util.ReflectUtils;

import java.lang.reflect.Method;

public class MediaUtils {
    private static final String TAG="MediaUtils";


    public static int getClientUid(AudioPlaybackConfiguration audioPlaybackConfiguration) {
        Method method=ReflectUtils.getMethod(audioPlaybackConfiguration.getClass(),"getClientUid");
        // Kept as the result if invocation throws, so callers see the same value as for a missing
        // method.
        int result=-233;
        if(method==null){
            EngineLog.info(TAG," getClientUid is null");
            return -233;
        }
        try {
            result=(int)ReflectUtils.invokeMethod(audioPlaybackConfiguration,method);
        }catch (Exception e){
            EngineLog.errorWithThrowable(TAG,"getClientUid ",e);
        }
        return result;
    }

    public static int getPlayerState(AudioPlaybackConfiguration audioPlaybackConfiguration) {
        Method method=ReflectUtils.getMethod(audioPlaybackConfiguration.getClass(),"getPlayerState");
        int result=-233;
        if(method==null){
            EngineLog.info(TAG," getPlayerState is null");
            return -233;
        }
        try {
            result=(int)ReflectUtils.invokeMethod(audioPlaybackConfiguration,method);
        }catch (Exception e){
            EngineLog.errorWithThrowable(TAG,"getPlayerState ",e);
        }
        return result;
    }

}
