/*
 * Keeps the host's clock variables in step with the system clock. The constructor binds each
 * variable by name and fills it at once. The base class is given the minute tick, and start, stop,
 * pause and resume add the two change broadcasts in CHANGES in step with it. Broadcasts, resume
 * and any frame that sees a new minute or a new zone offset all lead to refresh, which rewrites
 * every variable and asks the host for a frame.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.data.StateField;
import app.util.ChineseDateFormatter;
import app.util.EngineLog;

/**
 * Keeps the clock variables current: numbers year, month (1-12), date, day_of_week (1 Sunday to
 * 7 Saturday), hour12, hour24, minute, ampm (0 am, 1 pm) and time (ms), and the string
 * lunar_date. They are refreshed on resume, on the minute tick, on time and time zone changes, and
 * on any frame that finds the minute or the time zone changed.
 */
public class TimeUpdater extends BaseUpdater {
    /** Listened to besides the minute tick. */
    private static final String[] CHANGES = {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
    private EngineWidgetRoot host;
    private DataVariable year, month, date, dayOfWeek, hour12, hour24, minute, ampm, time;
    private StateField lunarDate;
    private ChineseDateFormatter lunarFormatter;
    /**
     * Minutes since the epoch at the last refresh; -1 until the first one.
     */
    private long lastMinute = -1;
    /**
     * Day of the year whose lunar text was last set; -1 makes the first refresh compute it.
     */
    private int lastDay = -1;
    private int lastOffset;

    public TimeUpdater(EngineWidgetRoot host) {
        super(Intent.ACTION_TIME_TICK, host.getEngineContext());
        this.host = host;
        year = new DataVariable("year", host.getVariables());
        month = new DataVariable("month", host.getVariables());
        date = new DataVariable("date", host.getVariables());
        dayOfWeek = new DataVariable("day_of_week", host.getVariables());
        hour12 = new DataVariable("hour12", host.getVariables());
        hour24 = new DataVariable("hour24", host.getVariables());
        minute = new DataVariable("minute", host.getVariables());
        ampm = new DataVariable("ampm", host.getVariables());
        time = new DataVariable("time", host.getVariables());
        lunarDate = new StateField("lunar_date", host.getVariables());
        refresh();
    }

    @Override
    public void start() {
        super.start();
        // The change actions are registered here, but this receiver is only attached on resume and
        // detached on pause.
        for (String action : CHANGES) {
            registry.register(action);
        }
    }

    @Override
    public void stop() {
        super.stop();
        for (String action : CHANGES) {
            registry.unregister(action);
        }
    }

    @Override
    public void pause() {
        super.pause();
        for (String action : CHANGES) {
            registry.removeReceiver(action, this);
        }
    }

    @Override
    public void resume() {
        super.resume();
        for (String action : CHANGES) {
            registry.addReceiver(action, this);
        }
        // Time may have passed while paused, so the values are rebuilt at once.
        refresh();
    }

    @Override
    public void onBroadcast(Context context, Intent intent, Object obj) {
        refresh();
    }

    @Override
    public void onTick(long timestamp) {
        long now = System.currentTimeMillis();
        // Integer division gives whole minutes, so 119,999 ms and 120,000 ms fall in minutes 1 and
        // 2. Comparing the offset catches a zone change between ticks.
        if (now / 60000 != lastMinute || TimeZone.getDefault().getOffset(now) != lastOffset) {
            refresh();
        }
    }

    private void refresh() {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Stored before the values are written so the next onTick compares against this refresh.
        lastMinute = now / 60000;
        lastOffset = TimeZone.getDefault().getOffset(now);
        year.set(calendar.get(Calendar.YEAR));
        // Calendar months start at 0, so January becomes 1.
        month.set(calendar.get(Calendar.MONTH) + 1);
        date.set(calendar.get(Calendar.DAY_OF_MONTH));
        dayOfWeek.set(calendar.get(Calendar.DAY_OF_WEEK));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        hour24.set(hour);
        // Hour 0 gives 12, 13 gives 1 and 12 stays 12.
        hour12.set(hour % 12 == 0 ? 12 : hour % 12);
        minute.set(calendar.get(Calendar.MINUTE));
        // Noon and after count as pm.
        ampm.set(hour < 12 ? 0 : 1);
        time.set(now);
        // The lunar text only changes with the day.
        if (calendar.get(Calendar.DAY_OF_YEAR) != lastDay) {
            // Set before formatting, so a failure is not retried until the day changes.
            lastDay = calendar.get(Calendar.DAY_OF_YEAR);
            try {
                if (lunarFormatter == null) {
                    // Built only when a lunar date is first needed.
                    lunarFormatter = new ChineseDateFormatter(host.getEngineContext().getResources());
                }
                lunarDate.set(lunarFormatter.formatChineseDate(calendar.getTime()));
            } catch (Exception e) {
                EngineLog.errorWithThrowable("TimeUpdater", "lunar date", e);
            }
        }
        // A frame is requested after every refresh, whether or not a value changed.
        host.updateFrameLoop();
    }
}
