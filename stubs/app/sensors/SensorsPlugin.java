// Stand-in for the sensors plug-in (outside library, not served): one event-stream handler per sensor, each listening at its sampling period.
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SensorsPlugin {
    public final StreamHandler accelerometerStreamHandler;
    public final StreamHandler magnetometerStreamHandler;
    public final StreamHandler userAccelStreamHandler;
    public final StreamHandler gyroscopeStreamHandler;
    public final StreamHandler barometerStreamHandler;

    public SensorsPlugin(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_ACCELEROMETER);
        magnetometerStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_MAGNETIC_FIELD);
        userAccelStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_LINEAR_ACCELERATION);
        gyroscopeStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_GYROSCOPE);
        barometerStreamHandler = new StreamHandler(sensorManager, Sensor.TYPE_PRESSURE);
    }

    // Registers a listener that sends the sensor's values to the sink while someone listens;
    // a sensor the phone does not have gets no listener.
    public static class StreamHandler implements host.StreamHandler {
        public final SensorManager sensorManager;
        public final Sensor sensor;
        public StreamSensorListener sensorListener;
        public int samplingPeriod = SensorManager.SENSOR_DELAY_NORMAL;

        public StreamHandler(SensorManager sensorManager, int sensorType) {
            this.sensorManager = sensorManager;
            this.sensor = sensorManager.getDefaultSensor(sensorType);
        }

        @Override
        public void onListen(host.EventSink sink) {
            if (sensor == null) return;
            sensorListener = new StreamSensorListener(sink);
            sensorManager.registerListener(sensorListener, sensor, samplingPeriod);
        }

        @Override
        public void onCancel() {
            sensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }
    }
}
