/*
 * Keeps a set of weather variables in the host widget's variable store up to date. Weather data
 * broadcasts, time or time zone changes, and each resume all call refreshWeather, which posts one
 * load to the shared handler thread. The task writes the loaded values into the fields built in
 * the constructor, then asks the host frame loop to redraw. The updating flag makes refreshes that
 * arrive while one is queued or running do nothing, so at most one load is pending at a time.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;

import app.core.EngineWidgetRoot;
import app.util.EngineLog;
import app.util.HandlerThreadHolder;

import app.data.DataVariable;
import app.data.StateField;

import weather.WeatherLoader;

public class WeatherVariableUpdater extends BaseUpdater {

    private EngineWidgetRoot host;
    private boolean updating = false;
    private WeatherLoader weatherLoader = null;

    private StateField cityField;
    private StateField conditionField;
    private StateField curTempField;
    private StateField highTempField;
    private StateField lowTempField;
    private StateField windPowField;
    private StateField windDirField;
    private StateField sunriseField;
    private StateField sunsetField;
    private DataVariable iconField;


    public WeatherVariableUpdater(EngineWidgetRoot host) {
        super("com.vivo.weather.data.change", host.getEngineContext());
        this.host = host;

        // Each field is created against the host's variable store under the given name; the
        // refresh below writes only through these objects.
        cityField = new StateField("weather_city", host.getVariables());
        conditionField = new StateField("weather_condition", host.getVariables());
        curTempField = new StateField("weather_cur_temp", host.getVariables());
        highTempField = new StateField("weather_high_temp", host.getVariables());
        lowTempField = new StateField("weather_low_temp", host.getVariables());
        windPowField = new StateField("weather_wind_pow", host.getVariables());
        windDirField = new StateField("weather_wind_dir", host.getVariables());
        sunriseField = new StateField("weather_sunrise", host.getVariables());
        sunsetField = new StateField("weather_sunset", host.getVariables());
        iconField = new DataVariable("weather_icon", host.getVariables());

    }

    @Override
    public void onReceive(Context context, Intent intent, Object object){

        // A null action is ignored, and actions other than the three cases fall through the switch
        // with no effect.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "com.vivo.weather.data.change":
                case Intent.ACTION_TIMEZONE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                    refreshWeather();
                    break;
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        refreshWeather();
    }

    public void refreshWeather() {
        // The flag is set before posting and cleared only inside the task, so a call made in
        // between, such as a time change arriving during a load, is dropped rather than queued a
        // second time.
        if (!updating) {
            updating = true;
            HandlerThreadHolder.getHandler().post(new Runnable() {
                public void run() {
                    EngineLog.debug("WeatherVariableUpdater", "updateRunnable.. run...start");
                    // Created lazily on the handler thread, so the first refresh also pays for
                    // building the loader.
                    if (weatherLoader == null)
                        weatherLoader = new WeatherLoader(host.getEngineContext());
                    WeatherLoader.WeatherInfo weatherInfo = weatherLoader.loadWeather(weatherLoader.getCityName(), false);
                    // No data leaves the variables as they are and lets the next request run.
                    if (weatherInfo == null) {
                        updating = false;
                        return;
                    }

                    cityField.set(weatherInfo.getCity());
                    conditionField.set(weatherInfo.getCondition());
                    // Temperatures get a Celsius sign appended, e.g. a current temperature of 25
                    // is stored as "25℃".
                    curTempField.set(weatherInfo.getCurTemp() + "℃");
                    highTempField.set(weatherInfo.getHighTemp() + "℃");
                    lowTempField.set(weatherInfo.getLowTemp() + "℃");
                    windPowField.set(weatherInfo.getWindPower());
                    windDirField.set(weatherInfo.getWindDirection());
                    sunriseField.set(weatherInfo.getSunrise());
                    sunsetField.set(weatherInfo.getSunset());
                    iconField.set(weatherInfo.getIcon());

                    EngineLog.debug("WeatherVariableUpdater", "updateRunnable.. end, sendMessage.." + weatherInfo.toString());
                    // The redraw is requested only after all ten values are set, so a frame sees
                    // the whole update.
                    host.updateFrameLoop();
                    // Cleared after the redraw request, which lets the next refreshWeather post
                    // again.
                    updating = false;
                }
            });
        }
    }
}
