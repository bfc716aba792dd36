/*
 * Builds a display string for a Date from the inherited formatMonth, formatDay, getHoliday and
 * getSolarTerm helpers and the inherited resources field. It reads the year, month and day in the
 * default time zone and joins the month text, a month character from resources and the day text.
 * Any non-empty holiday, then any non-empty solar term, is appended after a single space.
 */
package app.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.zennevo.uiengine.R;

import java.util.Calendar;
import java.util.Date;

public class ChineseDateFormatter extends LunarDateFormatter {
    public ChineseDateFormatter(Resources resources) {
        super(resources);
    }

    public String formatChineseDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so a date in March reads 2 and becomes 3 before it reaches
        // the inherited helpers.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String chineseDate = formatMonth(year, month, day) + resources.getString(R.string.engine_chinese_char_month) + formatDay(year, month, day);
        String holidayStr = getHoliday(year, month, day);
        String solarTermStr = getSolarTerm(year, month, day);
        StringBuffer buffer = new StringBuffer();
        buffer.append(chineseDate);
        if (!TextUtils.isEmpty(holidayStr)) {
            buffer.append(" ");
            buffer.append(holidayStr);
        }
        if (!TextUtils.isEmpty(solarTermStr)) {
            buffer.append(" ");
            buffer.append(solarTermStr);
        }
        return buffer.toString();
    }
}
