// Stand-in for the weather app's client library (weather.WeatherLoader and its WeatherInfo): the
// weather app is outside this library. This one reads the app's content provider at
// content://weather/current, one row per city with the columns city, condition, cur_temp,
// high_temp, low_temp, wind_power, wind_direction, sunrise, sunset (text) and icon (number).
package weather;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.util.EngineLog;

/**
 * Loads the current weather of a city from the weather app.
 */
public class WeatherLoader {
    public static final Uri WEATHER_URI = Uri.parse("content://weather/current");
    private Context context;

    public WeatherLoader(Context context) {
        this.context = context;
    }

    /**
     * The city of the app's first row, or null when there is none.
     */
    public String getCityName() {
        WeatherInfo info = loadWeather(null, false);
        return info == null ? null : info.getCity();
    }

    /**
     * The row of the given city (the first row for a null city), or null when the app gives
     * nothing. The stand-in always reads fresh data, so refresh is not used.
     */
    public WeatherInfo loadWeather(String city, boolean refresh) {
        boolean anyCity = TextUtils.isEmpty(city);
        try (Cursor cursor = context.getContentResolver().query(WEATHER_URI, null,
                anyCity ? null : "city=?", anyCity ? null : new String[]{city}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                WeatherInfo info = new WeatherInfo(cursor);
                if (anyCity || city.equals(info.getCity())) {
                    return info;
                }
            }
        } catch (Exception e) {
            EngineLog.warning("WeatherLoader", "loadWeather " + e);
        }
        return null;
    }

    /**
     * One city's current weather; missing columns read as empty text or icon 0.
     */
    public static class WeatherInfo {
        private String city, condition, curTemp, highTemp, lowTemp, windPower, windDirection, sunrise, sunset;
        private int icon;

        WeatherInfo(Cursor c) {
            city = text(c, "city");
            condition = text(c, "condition");
            curTemp = text(c, "cur_temp");
            highTemp = text(c, "high_temp");
            lowTemp = text(c, "low_temp");
            windPower = text(c, "wind_power");
            windDirection = text(c, "wind_direction");
            sunrise = text(c, "sunrise");
            sunset = text(c, "sunset");
            int index = c.getColumnIndex("icon");
            icon = index < 0 ? 0 : c.getInt(index);
        }

        private static String text(Cursor c, String column) {
            int index = c.getColumnIndex(column);
            String value = index < 0 ? null : c.getString(index);
            return value == null ? "" : value;
        }

        public String getCity() {
            return city;
        }

        public String getCondition() {
            return condition;
        }

        public String getCurTemp() {
            return curTemp;
        }

        public String getHighTemp() {
            return highTemp;
        }

        public String getLowTemp() {
            return lowTemp;
        }

        public String getWindPower() {
            return windPower;
        }

        public String getWindDirection() {
            return windDirection;
        }

        public String getSunrise() {
            return sunrise;
        }

        public String getSunset() {
            return sunset;
        }

        public int getIcon() {
            return icon;
        }

        @Override
        public String toString() {
            return city + " " + condition + " " + curTemp;
        }
    }
}
