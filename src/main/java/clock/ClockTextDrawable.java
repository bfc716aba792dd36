/*
 * Formats the current time, or one given by the widget's "value" expression, into clock text with
 * Android DateFormat. A format containing NNNN gets lunar text from the "lunar_date" variable and
 * caches its output briefly. Hour letters follow the device's 12/24-hour setting.
 */
package clock;

import android.content.Context;
import android.text.format.DateFormat;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.ui.WidgetException;
import app.util.EngineUtils;

import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.Element;

public class ClockTextDrawable extends TextWidget {

	protected Calendar calendar = Calendar.getInstance();
	private Expression valueSource;

	public ClockTextDrawable(Element ele, EngineWidgetRoot parent) throws WidgetException {
		super(ele, parent);
		// The "value" attribute is parsed once; when it yields null, formatText uses the system
		// clock.
		valueSource = Expression.parse(ele.getAttribute("value"), root);
	}

	@Override
	public void refresh() {
		super.refresh();
		// A fresh Calendar picks up the current default time zone and locale, since formatText
		// only resets its time.
		calendar = Calendar.getInstance();
	}

	@Override
	protected String formatText() {
		long now;
		if (valueSource != null) {
			now = (long) evaluate(valueSource);
		} else {
			now = System.currentTimeMillis();
		}
		// With NNNN in the format, times within 200 ms either way of the last format reuse the
		// cached text; other formats set lastUpdate to -1 and are formatted every time.
		if (Math.abs(now - lastUpdate) < 200) {
			return lastText;
		}
		calendar.setTimeInMillis(now);
		String format = getFormat();
		if (format == null)
			return null;
		if (format.contains("NNNN")) {
			// Lunar text is fetched only for a CN, TW or HK country and a date unlike lastYear,
			// lastMonth and lastDay; otherwise the held lunarText, initially empty, is used.
			if (isChineseLocale(root.getEngineContext()) && (calendar.get(Calendar.DATE) != lastDay || calendar.get(Calendar.MONTH) != lastMonth || calendar.get(Calendar.YEAR) != lastYear)) {
				lunarText = EngineUtils.getStringValue("lunar_date", root.getVariables());
			}
			format = format.replace("NNNN", lunarText);
		} else {
			lastUpdate = -1;
		}
		// Example: on 24-hour time "hh:mm" becomes "HH:mm" and 15:05 shows as 15:05; on 12-hour
		// time it is "hh:mm", showing 03:05.
		if (DateFormat.is24HourFormat(root.getEngineContext())) {
			while (format.contains("h"))
				format = format.replace("h", "H");
		} else {
			while (format.contains("H"))
				format = format.replace("H", "h");
		}

		lastText = DateFormat.format(format, calendar).toString();
		if (lastUpdate >= 0) {
			lastUpdate = now;
		}
		return lastText;
	}


	private long lastUpdate;
	private String lastText;

	public static  boolean isChineseLocale( Context context){
		Locale locale;
		locale = context.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		if (country.equals("CN") ||  country.equals("TW") || country.equals("HK")) {
			return  true;
		}
		return  false;
	}

	private int lastYear = -1;
	private int lastMonth = -1;
	private int lastDay = -1;
	private String lunarText = "";
	private String fallbackText = "";

}
