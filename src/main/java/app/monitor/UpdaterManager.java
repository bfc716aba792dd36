/*
 * Builds updaters from a comma-separated config and forwards start, stop, pause, resume and tick
 * calls to each, in the order they were added.
 */
package app.monitor;

import android.text.TextUtils;

import java.util.ArrayList;

import app.core.EngineWidgetRoot;

public class UpdaterManager {
    private EngineWidgetRoot host;
    private ArrayList<BaseUpdater> updaters = new ArrayList<BaseUpdater>();

    public UpdaterManager(EngineWidgetRoot host) {
        this.host = host;
    }

    public void addUpdater(BaseUpdater updater) {
        updaters.add(updater);
    }

    /**
     * Empty text or 'none' adds nothing. Each item is trimmed and split at its first '.' into a
     * name and a format, and only DateTime and Battery create updaters; other names are skipped.
     * For example, 'DateTime.HH:mm, Battery' adds a DateTimeUpdater with format 'HH:mm' and a
     * BatteryReceiver. A format given on Battery is dropped, and a repeated name adds another
     * updater.
     */
    public void parseConfig(String config) {
        if (TextUtils.isEmpty(config) || "none".equalsIgnoreCase(config)) {
            return;
        }
        String[] configItems = config.split(",");
        for (String item : configItems) {
            item = item.trim();
            String updaterFormat = null;
            // Items look like "Type" or "Type.format"; split at the first '.'.
            int dot = item.indexOf('.');
            if (dot != -1) {
                updaterFormat = item.substring(dot + 1);
                item = item.substring(0, dot);
            }
            BaseUpdater updater = null;
            if (item.equals("DateTime")) {
                updater = new DateTimeUpdater(updaterFormat, host);
            } else if (item.equals("Battery")) {
                updater = new BatteryReceiver(host);
            }
            if (updater != null) {
                addUpdater(updater);
            }
        }
    }

    public void startAll() {
        for (BaseUpdater u : updaters) {
            u.start();
        }
    }

    public void stopAll() {
        for (BaseUpdater u : updaters) {
            u.stop();
        }
    }

    public void pauseAll() {
        for (BaseUpdater u : updaters) {
            u.pause();
        }
    }

    public void resumeAll() {
        for (BaseUpdater u : updaters) {
            u.resume();
        }
    }

    public void tickAll(long timestamp) {
        for (BaseUpdater u : updaters) {
            u.onTick(timestamp);
        }
    }
}
