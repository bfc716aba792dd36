package app.fluids;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports which way gravity pulls in screen terms (x right, y up), scaled so that a phone held
 * upright gives (0, -100). Reads the gravity sensor, or the accelerometer when there is none,
 * between start and stop.
 */
public class TiltSensor implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private TiltListener listener;

    public TiltSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sensor = gravity != null ? gravity : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setListener(TiltListener listener) {
        this.listener = listener;
    }

    public void start() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * The sensor reads the reaction to gravity (upright: y = +9.81), so gravity is its negative.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener != null) {
            listener.onTilt(-event.values[0] * 100 / SensorManager.GRAVITY_EARTH,
                    -event.values[1] * 100 / SensorManager.GRAVITY_EARTH);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface TiltListener {
        void onTilt(float gravityX, float gravityY);
    }
}
