/*
 * Computes the distance from now to a target time and writes it, in one unit, into the variable
 * named by the name attribute. parseAttributes reads name, date, countDownType and unit, binds the
 * DataVariable and computes once; onDraw computes again on every draw. resolveDate uses
 * parseConcreteDate for concrete or resolveLoopDate for loop, and countDownValue converts the
 * millisecond difference. Any exception during a recompute, including one from a null target, is
 * logged and the variable keeps its last value.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.util.EngineLog;

import org.w3c.dom.Element;

/**
 * 倒计时：根据 date / countDownType / unit 属性计算当前时间到目标日期的差值，写入 name 指定的变量。
 * countDownType: loop 为循环日期，concrete 为指定日期（格式 2020-09-09 或 2020-09-09 12:00）
 */
public class CountDownWidget extends Binding {

    private String name; // 当前变量名称
    private String date = "2021-01-01";  // 目标日期
    /**
     * Values match Calendar.DAY_OF_WEEK numbering, Sunday 1 through Saturday 7.
     */
    private HashMap<String, Integer> weekdayIndex;
    /**
     * Day offsets from today's midnight for the relative day names.
     */
    private HashMap<String, Integer> relativeDayIndex;
    private DataVariable countDown; // 倒计时变量
    private String countDownType = "concrete";
    private String unit = "day";// 显示的时间单位

    public CountDownWidget(Element data, EngineWidgetRoot root) {
        super(data, root);
        weekdayIndex = new HashMap<>();
        weekdayIndex.put("Monday", 2);
        weekdayIndex.put("Tuesday", 3);
        weekdayIndex.put("Wednesday", 4);
        weekdayIndex.put("Thursday", 5);
        weekdayIndex.put("Friday", 6);
        weekdayIndex.put("Saturday", 7);
        weekdayIndex.put("Sunday", 1);
        relativeDayIndex = new HashMap<>();
        relativeDayIndex.put("yesterday", -1);
        relativeDayIndex.put("tomorrow", 1);
        relativeDayIndex.put("theDayAfterTomorrow", 2);
        relativeDayIndex.put("theDayBeforeYesterday", -2);
        parseAttributes(data);
    }


    /**
     * Moves the calendar to midnight and keeps its date.
     */
    private void clearTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private void updateCountDown() {
        try {
            Date countDownDate = resolveDate();
            Date today = new Date();
            Calendar instance = Calendar.getInstance();
            instance.setTime(today);
            countDown.set(countDownValue(instance.getTime(), countDownDate));
        } catch (Exception e) {
            EngineLog.warning("CountDownTime", "calCountDownDate error : " + e);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private Date parseConcreteDate() {
        try {
            // Only yyyy-MM-dd and yyyy-MM-dd HH:mm are accepted; any other shape, or a parse
            // failure, returns the current time and so gives a zero count.
            if (Pattern.matches("\\d{4}-\\d{2}-\\d{2}", date)) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(date);
            } else if (Pattern.matches("\\d{4}-\\d{2}-\\d{2}\\s{1}\\d{2}:\\d{2}", date)) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date);
            }
        } catch (Exception e) {
            EngineLog.warning("CountDownTime", "" + e.getMessage());
            return new Date();
        }
        return Calendar.getInstance().getTime();
    }

    private Date resolveDate() {
        // countDownType is never empty here because parseAttributes supplies a default.
        if (countDownType.equals("loop")) {
            return resolveLoopDate();
        } else if (countDownType.equals("concrete")) {
            return parseConcreteDate();
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    private Date resolveLoopDate() {
        // Checked in this order: weekday name, MM-dd yearly date, dd day of month, HH:mm daily
        // time, relative day name; when nothing matches, the current time is returned.
        if (weekdayIndex.containsKey(date)) {
            return nextWeekday();
        } else if (Pattern.matches("[0-9]{2}-[0-9]{2}", date)) {
            return yearDay();
        } else if (Pattern.matches("[0-9]{2}", date)) {//每月某日
            return nextMonthDay();
        } else if (Pattern.matches("[0-9]{2}:[0-9]{2}", date)) {//每天的某一时刻
            return todayOrTomorrowTime();
        } else if (relativeDayIndex.containsKey(date)) {
            return relativeDay();
        }
        return Calendar.getInstance().getTime();
    }


    /**
     * Example for a difference of 90061000 ms (90061 s): second gives 1, secondOnly 90061, minute
     * 1, minuteOnly 1501, hour 1, hourOnly 25, day 1. The plain units are remainders within the
     * next larger unit; abs makes past targets count up. An unknown unit yields 0.
     */
    private long countDownValue(Date today, Date countDownDate) {
        switch (unit) {
            case "second":
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000) % 60);
            case "secondOnly":
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000));
            case "minute":
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000 / 60) % 60);
            case "minuteOnly":
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000 / 60));
            case "hour":
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000 / 60 / 60) % 24);
            case "hourOnly":
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000 / 60 / 60));
            case "day":
                // Whole hours are divided by 24, so 47 remaining hours read as 1 day.
                return Math.abs(((countDownDate.getTime() - today.getTime()) / 1000 / 60 / 60)) / 24;
        }
        return 0;
    }

    private void parseAttributes(Element data) {
        name = data.getAttribute("name");
        date = data.getAttribute("date");
        // A missing attribute keeps concrete; resolveDate returns null for any type other than
        // loop or concrete.
        countDownType = data.getAttribute("countDownType");
        if (TextUtils.isEmpty(countDownType)) {
            countDownType = "concrete";
        }
        unit = data.getAttribute("unit");
        if (TextUtils.isEmpty(unit)) {
            unit = "day";
        }
        // Bound before the first updateCountDown so the initial value is written at once.
        countDown = new DataVariable(name, root.getVariables());
        updateCountDown();
    }

    @SuppressLint("SimpleDateFormat")
    private Date nextMonthDay() {
        try {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            // Builds this month's date from the configured day; the month number is not
            // zero-padded.
            String nextMonthDate = year + "-" + month + "-" + date;
            SimpleDateFormat mdf = new SimpleDateFormat("yyyy-MM-dd");
            Date nextMonth = mdf.parse(nextMonthDate);
            Date today = new Date();
            // The target parses to midnight, so on the target day itself it has already passed and
            // the next month is used; December rolls over to January of the next year.
            if (today.after(nextMonth)) {
                if (month == 12) {
                    nextMonthDate = (year + 1) + "-" + "01" + "-" + date;
                } else {
                    nextMonthDate = year + "-" + (month + 1) + "-" + date;
                }
            }
            return mdf.parse(nextMonthDate);
        } catch (Exception e) {
            EngineLog.warning("CountDownTime", "" + e.getMessage());
            return null;
        }
    }

    private Date relativeDay() {
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        clearTime(instance);
        // For yesterday and the day before, the target lies in the past; abs in countDownValue
        // still gives a positive count.
        instance.add(Calendar.DATE, relativeDayIndex.get(date));
        return instance.getTime();
    }

    @SuppressLint("SimpleDateFormat")
    private Date yearDay() {
        try {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            String yearDayDate = year + "-" + date;
            SimpleDateFormat mdf = new SimpleDateFormat("yyyy-MM-dd");
            Date yearDayDateObj = mdf.parse(yearDayDate);
            Date today = new Date();
            // Same midnight rule as nextMonthDay: once this year's date has passed, next year's
            // date is used.
            if (today.after(yearDayDateObj)) {
                yearDayDate = (year + 1) + "-" + date;
            }
            return mdf.parse(yearDayDate);
        } catch (Exception e) {
            EngineLog.warning("CountDownTime", "" + e.getMessage());
            return null;
        }
    }

    private Date todayOrTomorrowTime() {
        try {
            Calendar instance = Calendar.getInstance();
            Date today = new Date();
            instance.setTime(today);
            // Example: 08:30 sets hour 8 and minute 30 from the text on either side of the colon;
            // milliseconds keep their current value.
            instance.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(0, 2)));
            instance.set(Calendar.MINUTE, Integer.parseInt(date.substring(3)));
            instance.set(Calendar.SECOND, 0);
            // A time equal to or earlier than now moves to the same time tomorrow.
            if (today.before(instance.getTime())) {
                return instance.getTime();
            } else {
                instance.add(Calendar.DATE, 1);
                return instance.getTime();
            }
        } catch (Exception e) {
            EngineLog.warning("CountDownTime", "" + e.getMessage());
            return null;
        }
    }

    private Date nextWeekday() {
        Calendar instance = Calendar.getInstance();
        try {
            instance.setTime(new Date());
            int curWeekday = instance.get(Calendar.DAY_OF_WEEK);
            int nextWeekday = weekdayIndex.get(date);
            // Example: on Wednesday (4) a target of Monday (2) gives -2, so 5 days are added; the
            // same weekday gives 0 and moves a full week ahead.
            int diff = nextWeekday - curWeekday;
            if (diff > 0) {
                instance.add(Calendar.DATE, diff);
            } else {
                instance.add(Calendar.DATE, diff + 7);
            }
            clearTime(instance);
            return instance.getTime();
        } catch (Exception e) {
            EngineLog.warning("CountDownTime", "" + e.getMessage());
            return instance.getTime();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws nothing; each frame only refreshes the variable so that bound values stay current.
        updateCountDown();
    }

}
