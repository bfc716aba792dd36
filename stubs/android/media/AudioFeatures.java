// Stand-in for the phone vendor's framework class android.media.AudioFeatures (not in the SDK):
// the audio service's feature channel, whose callbacks report track states as text such as
// "TrackState:pid=1234;stream=3;state=1;uid=10100". Nothing here calls the callbacks: the
// registered ones are kept in REGISTERED, so a test can play the audio service.
package android.media;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers feature callbacks by type.
 */
public class AudioFeatures {
    public static final List<AudioFeatureCallback> REGISTERED = new CopyOnWriteArrayList<>();

    public AudioFeatures(Context context, String type, Object extra) {
    }

    public void registerAudioFeatureCallback(AudioFeatureCallback callback, String type, Object extra) {
        if (!REGISTERED.contains(callback)) {
            REGISTERED.add(callback);
        }
    }

    public void unregisterAudioFeatureCallback(AudioFeatureCallback callback, String type, Object extra) {
        REGISTERED.remove(callback);
    }

    /**
     * Receives the audio service's reports of the registered type.
     */
    public abstract static class AudioFeatureCallback {
        public AudioFeatureCallback(Context context, String type, Object extra) {
        }

        public abstract String onCallback(String info, Object extra);
    }
}
