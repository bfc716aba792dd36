// Stand-in for the phone vendor's framework class android.os.DynamicEffect (not in the SDK): a
// haptic effect described by text. This one reads the plain form of res/raw/vib_*: one
// "duration_ms amplitude" pair per line, lines starting with '#' ignored.
package android.os;

import java.util.ArrayList;

/**
 * A haptic waveform parsed from text.
 */
public class DynamicEffect {
    final long[] timings;
    final int[] amplitudes;

    private DynamicEffect(long[] timings, int[] amplitudes) {
        this.timings = timings;
        this.amplitudes = amplitudes;
    }

    /**
     * Lines that are not two numbers are skipped; empty text gives an empty effect.
     */
    public static DynamicEffect create(String text) {
        ArrayList<long[]> steps = new ArrayList<>();
        for (String line : (text == null ? "" : text).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !line.trim().startsWith("#")) {
                try {
                    steps.add(new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])});
                } catch (NumberFormatException e) {
                    // not a step
                }
            }
        }
        long[] timings = new long[steps.size()];
        int[] amplitudes = new int[steps.size()];
        for (int i = 0; i < steps.size(); i++) {
            timings[i] = steps.get(i)[0];
            amplitudes[i] = (int) Math.max(0, Math.min(255, steps.get(i)[1]));
        }
        return new DynamicEffect(timings, amplitudes);
    }
}
