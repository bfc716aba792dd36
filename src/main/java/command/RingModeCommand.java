/*
 * Changes the phone ringer mode when the command fires and publishes the mode as a variable. A
 * private selector holds the three named ringer options. From the value attribute it decides
 * whether perform keeps one fixed mode, steps through all modes in turn, or cycles a listed
 * subset. The audio manager is fetched only in onUpdate, so perform does nothing until an update
 * has run. After that, each perform advances the selector, sets the ringer and stores the new
 * value.
 */
package command;

import android.content.Context;
import android.media.AudioManager;

import app.core.EngineWidgetRoot;
import app.util.EngineLog;

import java.util.ArrayList;

/***
 *
 *
 * <command name="ring_mode" value="silent,vibrate,normal" active="onclick" />
 */
public class RingModeCommand extends Command {

    public RingModeCommand(EngineWidgetRoot host, String attrValues) {
        super(host, RingModeSelector.COMMAND_RING_MODE, AudioManager.RINGER_MODE_CHANGED_ACTION);
        modeSelector.addOption(RingModeSelector.RING_SILENT, AudioManager.RINGER_MODE_SILENT);
        modeSelector.addOption(RingModeSelector.RING_VIBRATE, AudioManager.RINGER_MODE_VIBRATE);
        modeSelector.addOption(RingModeSelector.RING_NORMAL, AudioManager.RINGER_MODE_NORMAL);
        // An unparseable value is only logged; the selector then stays in fixed mode on its first
        // option, silent.
        if (!modeSelector.select(attrValues)) {
            EngineLog.error("RingModeCommand", "illegal ring mode " + attrValues);
        }
    }

    private static class RingModeSelector {
        public static final String COMMAND_RING_MODE = "ring_mode";

        public static final String RING_SILENT = "silent";
        public static final String RING_VIBRATE = "vibrate";
        public static final String RING_NORMAL = "normal";

        private boolean cycleEnabled;
        private boolean toggleEnabled;
        private ArrayList<Integer> cycleIndices = new ArrayList<Integer>();
        private ArrayList<String> optionNames = new ArrayList<String>();
        private ArrayList<Integer> optionValues = new ArrayList<Integer>();
        private int selectedIndex;
        private int cycleIndex;

        private int indexOf(String name) {
            int count = optionNames.size();
            for (int i = 0; i < count; ++i) {
                if (optionNames.get(i).equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        public void addOption(String name, int value) {
            optionValues.add(value);
            optionNames.add(name);
        }

        /**
         * A name equal to one option fixes the selection, toggle steps through every option, and
         * anything else must be a comma list of known names; for silent,normal the cycle indices
         * become 0 and 2. A single unknown item returns false and leaves cycling off.
         */
        public boolean select(String name) {
            int index = indexOf(name);
            if (index >= 0) {
                selectedIndex = index;
                return true;
            }

            if ("toggle".equals(name)) {
                toggleEnabled = true;
                return true;
            }

            String[] items = name.split(",");
            for (String item : items) {
                int itemIndex = indexOf(item);
                if (itemIndex < 0) return false;
                cycleIndices.add(itemIndex);
            }
            cycleEnabled = true;
            return true;
        }

        public void advance() {
            int next;
            if (cycleEnabled) {
                // The cycle position starts at 0 and is advanced before use, so the first perform
                // picks the second listed entry: with silent,vibrate,normal the sequence is
                // vibrate, normal, silent.
                cycleIndex = (cycleIndex + 1) % cycleIndices.size();
                next = cycleIndices.get(cycleIndex);
            } else if (toggleEnabled) {
                // Toggle starts from index 0, so successive performs give vibrate, normal, silent,
                // and then repeat.
                next = (selectedIndex + 1) % optionValues.size();
            } else {
                return;
            }

            selectedIndex = next;
        }

        public int getValue() {
            return optionValues.get(selectedIndex);
        }

        public String getName() {
            return optionNames.get(selectedIndex);
        }
    }

    private RingModeSelector modeSelector = new RingModeSelector();
    private AudioManager audioManager;

    @Override
    protected void perform() {
        if (audioManager != null) {
            modeSelector.advance();
            int value = modeSelector.getValue();
            audioManager.setRingerMode(value);
            setVariable(value);
            EngineLog.debug("RingModeCommand", "doPerform mode name " + modeSelector.getName());
        }
    }

    @Override
    protected void onUpdate() {
        if (audioManager == null) {
            audioManager = (AudioManager) host.getEngineContext().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            setVariable(audioManager.getRingerMode());
        }
    }
}
