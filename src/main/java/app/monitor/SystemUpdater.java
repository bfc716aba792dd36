package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;

/**
 * Keeps time_format current: 1 when the system clock uses 24-hour time, 0 otherwise. The setting
 * is read on resume and whenever the time settings change.
 */
public class SystemUpdater extends BaseUpdater {
    private EngineWidgetRoot host;
    private DataVariable timeFormat;

    public SystemUpdater(EngineWidgetRoot host) {
        super(Intent.ACTION_TIME_CHANGED, host.getEngineContext());
        this.host = host;
        timeFormat = new DataVariable("time_format", host.getVariables());
    }

    @Override
    public void resume() {
        super.resume();
        refresh();
    }

    @Override
    public void onBroadcast(Context context, Intent intent, Object obj) {
        refresh();
    }

    private void refresh() {
        timeFormat.set(DateFormat.is24HourFormat(host.getEngineContext()) ? 1 : 0);
        host.updateFrameLoop();
    }
}
