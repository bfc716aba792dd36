/*
 * Draws the current hour and minute as a row of per-character digit images, rendered into one
 * output bitmap that the widget shows. The constructor posts loadDigits to the HandlerThreadHolder
 * handler. loadDigits fetches an image for each character of "0123456789:", then posts updateTime
 * to the root's handler. updateTime sizes the bitmap on first use, skips a repeated minute or
 * identical text, and otherwise redraws. Time-tick and time-set broadcasts registered in onAttach
 * trigger later updates; onStart and onStop resume and pause them, and onDetach unregisters them.
 */
package app.mesh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.core.BroadcastHub;
import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.ui.WidgetException;
import app.widget.BaseWidget;
import app.util.EngineLog;
import app.util.EngineUtils;
import app.util.HandlerThreadHolder;

import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Element;

public class TimePanel extends BaseWidget implements BroadcastHub.Receiver {
    protected Calendar calendar;
    /**
     * Minutes since the epoch at the last redraw; 0 after onStop or onDetach, so the next
     * updateTime draws again.
     */
    private long lastMinute;
    private String timeFormat;
    /**
     * Keyed by one-character strings of "0123456789:"; a value is null when neither the primary
     * nor the fallback image was found.
     */
    private HashMap<String, Bitmap> digitBitmaps;
    private boolean digitsLoaded;
    private boolean digitsFailed;
    private int digitHeight;
    private int textWidth;
    private CharSequence lastText;
    private int useSpace;
    private int spaceWidth;
    private Expression formatExpression;

    public TimePanel(Element elem, EngineWidgetRoot ui) throws WidgetException {
        super(elem, ui);
        calendar = Calendar.getInstance();

        // When this expression is set, getTimeFormat evaluates it on every call and updateFormat
        // leaves timeFormat alone.
        formatExpression = Expression.parse(elem.getAttribute("formatExp"), root);
        timeFormat = "kk:mm";
        useSpace = 0;
        digitBitmaps = new HashMap<>();
        String useSpaceAttr = elem.getAttribute("useSpace");
        // An empty or unparsable useSpace leaves it 0, so spaceWidth stays 0 and the digits are
        // drawn with no gaps.
        if (!TextUtils.isEmpty(useSpaceAttr)) {
            try {
                useSpace = Integer.parseInt(useSpaceAttr);
            } catch (Exception e) {
            }
        }

        if (useSpace != 0) {
            spaceWidth = EngineUtils.getIntAttribute(elem, "space", 0);
        }
        hasCustomContent = true;

        // The constructor returns before the images load; updateTime does nothing until loadDigits
        // sets digitsLoaded.
        HandlerThreadHolder.getHandler().post(new Runnable() {
            @Override
            public void run() {
                loadDigits();
            }
        });
    }

    /**
     * Sizes the output as five cells of the widest image plus four scaled gaps, at the height of
     * the tallest image. For example, 20-pixel digits with a gap of 3 give 5*20+4*3 = 112 pixels.
     * A missing colon image is tolerated, but a missing digit sets digitsFailed and leaves
     * outputBitmap null. The density of the first image found is copied to the output.
     */
    private void buildBitmap() {
        int w = 0;
        int density = 0;
        for (int i = 0; i < "0123456789:".length(); ++i) {
            Bitmap digitBitmap = digitBitmaps.get(String.valueOf("0123456789:".charAt(i)));
            if (digitBitmap == null) {
                if ("0123456789:".charAt(i) != ':') {
                    digitsFailed = true;
                    EngineLog.error("TimepanelWidget", "get digit bitmap fail! " + "0123456789:".charAt(i));
                    return;
                }
            } else {
                if (digitHeight < digitBitmap.getHeight()) {
                    digitHeight = digitBitmap.getHeight();
                }
                if (w < digitBitmap.getWidth()) {
                    w = digitBitmap.getWidth();
                }
                if (density == 0) {
                    density = digitBitmap.getDensity();
                }
            }
        }
        int h = digitHeight;
        // Five cells fit formatTime's output, which is always two digits, a colon and two digits
        // for hours 0 to 23.
        w = 5 * w + 4 * (int) scaleSize(spaceWidth);
        outputBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        outputBitmap.setDensity(density);
        setContentHeight(h);
    }

    private String getTimeFormat() {
        if (formatExpression != null) {
            return formatExpression.evaluateString(root.getVariables());
        }
        return timeFormat;
    }

    /**
     * Only the exact pattern "hh:mm" folds hours above 12; any other string keeps the given hour,
     * and the pattern is never used as a layout. Each part is zero-padded, so 9 and 5 give
     * "09:05".
     */
    private String formatTime(int hourOfDay, int minute) {
        if (TextUtils.equals(getTimeFormat(), "hh:mm") && hourOfDay > 12) {
            hourOfDay -= 12;
        }
        String hourOfDayStr = String.valueOf(hourOfDay);
        String minuteStr = String.valueOf(minute);
        if (hourOfDay < 10) {
            hourOfDayStr = "0" + hourOfDayStr;
        }
        if (minute < 10) {
            minuteStr = "0" + minuteStr;
        }
        return hourOfDayStr + ":" + minuteStr;
    }

    /**
     * Stores an entry for every character, even a null one. It then sets digitsLoaded and posts
     * the first updateTime to the root's handler.
     */
    private void loadDigits() {
        for (int i = 0; i < "0123456789:".length(); ++i) {
            Bitmap bitmap = loadDigit("0123456789:".charAt(i));
            digitBitmaps.put(String.valueOf("0123456789:".charAt(i)), bitmap);
        }
        digitsLoaded = true;
        // The first draw, on the main thread, once the digits are there.
        root.getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateTime();
            }
        });
    }

    private void updateFormat() {
        if (formatExpression == null) {
            // Follows the system 24-hour setting, but only when no format expression was given.
            timeFormat = DateFormat.is24HourFormat(root.getEngineContext()) ? "kk:mm" : "hh:mm";
        }
    }

    /**
     * Requests the primary name, or "time.png", with a suffix of the digit, or "dot" for the
     * colon, added by appendNameSuffix. If that yields no bitmap, it tries the fallback name, or
     * "time.png", with the same suffix.
     */
    private Bitmap loadDigit(char digit) {
        Bitmap bitmap = null;
        String baseName = TextUtils.isEmpty(imageSource.getPrimaryName()) ? "time.png" : imageSource.getPrimaryName();
        String digitStr = digit == ':' ? "dot" : String.valueOf(digit);
        bitmap = root.getResourceManager().generateBitmap(EngineUtils.appendNameSuffix(baseName,digitStr));
        if (bitmap == null) {
            String backupName;
            if (!TextUtils.isEmpty(imageSource.getFallbackName())) {
                backupName = imageSource.getFallbackName();
            } else {
                backupName = "time.png";
            }
            bitmap = root.getResourceManager().generateBitmap(EngineUtils.appendNameSuffix(backupName,digitStr));
        }
        return bitmap;
    }

    protected BroadcastHub getBroadcastHub() {
        return BroadcastHub.getInstance(root.getEngineContext());
    }

    public void updateTime() {
        if (!digitsLoaded || digitsFailed) {
            return;
        }
        if (outputBitmap == null) {
            buildBitmap();
        }
        if (outputBitmap == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long currentMinute = currentTime / 60000;
        // Ticks and time-set broadcasts both land here; the minute check drops repeats within one
        // minute.
        if (currentMinute == lastMinute) {
            return;
        }
        calendar.setTimeInMillis(currentTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Calendar.HOUR is the 12-hour clock, where noon and midnight read 0. Those are shown
        // as 12.
        if (!DateFormat.is24HourFormat(root.getEngineContext())) {
            hour = calendar.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        }
        CharSequence formatedTime = this.formatTime(hour, calendar.get(Calendar.MINUTE));
        // The same text after a time change also skips the redraw, leaving lastMinute as it was.
        if (formatedTime.equals(lastText)) {
            return;
        }
        lastText = formatedTime;
        Canvas canvas = new Canvas(outputBitmap);
        // Clears the old digits first, since a new string can be narrower than the last one.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        final int space = (int) scaleSize(spaceWidth);
        int x = 0;
        // Each drawn image advances x by its own width plus the gap; a character with no image is
        // skipped and gets no gap.
        for (int i = 0; i < formatedTime.length(); ++i) {
            Bitmap digitBitmap = digitBitmaps.get(String.valueOf(formatedTime.charAt(i)));
            if (digitBitmap != null) {
                canvas.drawBitmap(digitBitmap, x, 0.0f, null);
                x += digitBitmap.getWidth() + space;
            }
        }
        // Removes the trailing gap. For example, widths 20,20,8,20,20 with a gap of 3 end at x =
        // 103, giving a textWidth of 100.
        textWidth = x - space;
        setContentWidth(toContentWidth(textWidth));

        // Recorded only after a full draw, so any early return leaves the next call free to try
        // again.
        lastMinute = currentTime / 60000;
        root.updateFrameLoop();
    }

    @Override
    public void onAttach() {
        super.onAttach();
        // register recever to update time
        BroadcastHub hub = getBroadcastHub();
        hub.register("android.intent.action.TIME_TICK", this);
        hub.register("android.intent.action.TIME_SET", this);
        updateFormat();
        // A fresh instance picks up the current default time zone before the immediate update.
        calendar = Calendar.getInstance();
        updateTime();
    }

    @Override
    public void onReceive(Context context, Intent intent, Object message) {
        this.updateTime();
    }

    @Override
    protected float getWidth() {
        return textWidth;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.lastText = null;
        lastMinute = 0;
        BroadcastHub hub = getBroadcastHub();
        hub.unregister("android.intent.action.TIME_TICK");
        hub.unregister("android.intent.action.TIME_SET");

    }


    @Override
    public void onStop() {
        super.onStop();
        this.lastText = null;
        // Clearing digitsFailed lets the next updateTime try buildBitmap again.
        this.digitsFailed = false;
        lastMinute = 0;
        BroadcastHub hub = getBroadcastHub();
        hub.pause("android.intent.action.TIME_TICK");
        hub.pause("android.intent.action.TIME_SET");
    }

    @Override
    public void onStart() {
        super.onStart();
        BroadcastHub hub = getBroadcastHub();
        hub.resume("android.intent.action.TIME_TICK", this);
        hub.resume("android.intent.action.TIME_SET", this);
    }
}
