// Stand-in for the phone vendor's framework class android.os.HapticPlayer (not in the SDK): plays
// a DynamicEffect. This one plays it on the system Vibrator of the current application.
package android.os;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Plays one DynamicEffect a number of times in a row.
 */
public class HapticPlayer {
    private final DynamicEffect effect;

    public HapticPlayer(DynamicEffect effect) {
        this.effect = effect;
    }

    /**
     * Plays the effect loop times (at least once); an empty effect plays nothing.
     */
    public void start(int loop) {
        Context context = ActivityThread.currentApplication();
        int count = Math.max(1, loop);
        int n = effect.timings.length;
        if (context == null || n == 0) {
            return;
        }
        long[] timings = new long[n * count];
        int[] amplitudes = new int[n * count];
        for (int i = 0; i < n * count; i++) {
            timings[i] = effect.timings[i % n];
            amplitudes[i] = effect.amplitudes[i % n];
        }
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }
    }
}
