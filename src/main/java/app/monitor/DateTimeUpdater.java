package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.core.EngineWidgetRoot;
import app.data.StateField;

/**
 * Writes the current time, formatted with the pattern given after "DateTime." in
 * useVariableUpdater (default "yyyy-MM-dd HH:mm"), into the string variable date_time. Refreshed
 * on resume, on the minute tick and on frames, at most once a second.
 */
public class DateTimeUpdater extends BaseUpdater {
    private EngineWidgetRoot host;
    private String format;
    private StateField dateTime;
    private long lastSecond = -1;

    public DateTimeUpdater(String format, EngineWidgetRoot host) {
        super(Intent.ACTION_TIME_TICK, host.getEngineContext());
        this.host = host;
        this.format = TextUtils.isEmpty(format) ? "yyyy-MM-dd HH:mm" : format;
        dateTime = new StateField("date_time", host.getVariables());
        refresh();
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

    @Override
    public void onTick(long timestamp) {
        if (System.currentTimeMillis() / 1000 != lastSecond) {
            refresh();
        }
    }

    private void refresh() {
        long now = System.currentTimeMillis();
        lastSecond = now / 1000;
        String text = DateFormat.format(format, now).toString();
        if (!text.equals(dateTime.get())) {
            dateTime.set(text);
            host.updateFrameLoop();
        }
    }
}
