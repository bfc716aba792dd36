package app.util;

import android.content.res.Resources;
import android.icu.util.ChineseCalendar;

import java.util.GregorianCalendar;

/**
 * Lunar month and day names, holidays and solar terms of a Gregorian date (month 1..12), read from
 * android.icu's ChineseCalendar. Subclasses join them into the text they show.
 */
public class LunarDateFormatter {
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] DAY_TENS = {"初", "十", "廿"};
    private static final String[] WHOLE_TENS = {"初十", "二十", "三十"};
    private static final String[] SOLAR_TERMS = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨",
            "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬",
            "小雪", "大雪", "冬至"};
    /**
     * The 21st-century constants C of the day formula [Y * 0.2422 + C] - L, one per term above, where
     * Y is the year within the century and L counts its leap years. The formula is off by one day in
     * a few years.
     */
    private static final double[] TERM_C = {5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1, 5.52, 21.04,
            5.678, 21.37, 7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438, 7.438, 22.36, 7.18, 21.94};

    protected Resources resources;

    public LunarDateFormatter(Resources resources) {
        this.resources = resources;
    }

    /**
     * Noon of the day in the default time zone, which both calendars use, so the day never shifts.
     */
    private ChineseCalendar toLunar(int year, int month, int day) {
        ChineseCalendar lunar = new ChineseCalendar();
        lunar.setTimeInMillis(new GregorianCalendar(year, month - 1, day, 12, 0).getTimeInMillis());
        return lunar;
    }

    /**
     * For example "正" for the first month and "闰四" for a leap fourth month.
     */
    public String formatMonth(int year, int month, int day) {
        ChineseCalendar lunar = toLunar(year, month, day);
        String name = MONTHS[lunar.get(ChineseCalendar.MONTH)];
        return lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" + name : name;
    }

    /**
     * 初一 to 初十, 十一 to 二十, 廿一 to 廿九 and 三十.
     */
    public String formatDay(int year, int month, int day) {
        int lunarDay = toLunar(year, month, day).get(ChineseCalendar.DAY_OF_MONTH);
        if (lunarDay % 10 == 0) {
            return WHOLE_TENS[lunarDay / 10 - 1];
        }
        return DAY_TENS[lunarDay / 10] + DIGITS[lunarDay % 10 - 1];
    }

    /**
     * The lunar festival of the day, else the public holiday of the Gregorian date, else "".
     */
    public String getHoliday(int year, int month, int day) {
        ChineseCalendar lunar = toLunar(year, month, day);
        if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
            switch ((lunar.get(ChineseCalendar.MONTH) + 1) * 100 + lunar.get(ChineseCalendar.DAY_OF_MONTH)) {
                case 101: return "春节";
                case 115: return "元宵节";
                case 505: return "端午节";
                case 707: return "七夕";
                case 815: return "中秋节";
                case 909: return "重阳节";
                case 1208: return "腊八节";
                default: break;
            }
        }
        // the eve of the lunar new year is the last day of the twelfth month, 29th or 30th
        lunar.add(ChineseCalendar.DATE, 1);
        if (lunar.get(ChineseCalendar.MONTH) == 0 && lunar.get(ChineseCalendar.DAY_OF_MONTH) == 1
                && lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 0) {
            return "除夕";
        }
        switch (month * 100 + day) {
            case 101: return "元旦";
            case 501: return "劳动节";
            case 1001: return "国庆节";
            default: return "";
        }
    }

    /**
     * The solar term falling on the day, or "". Only years 2000 to 2099 are covered.
     */
    public String getSolarTerm(int year, int month, int day) {
        if (year < 2000 || year > 2099) {
            return "";
        }
        int y = year % 100;
        for (int i = (month - 1) * 2; i < month * 2; i++) {
            // January and February terms count the leap years before this one.
            int leapDays = i < 4 ? Math.floorDiv(y - 1, 4) : y / 4;
            if ((int) (y * 0.2422 + TERM_C[i]) - leapDays == day) {
                return SOLAR_TERMS[i];
            }
        }
        return "";
    }
}
