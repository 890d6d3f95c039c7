// Stand-in for the sensors plug-in's sensor listener (outside library, not served): sends each reading's values to the event sink.
package app.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.List;

public class StreamSensorListener implements SensorEventListener {
    private final host.EventSink sink;

    public StreamSensorListener(host.EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        List<Double> values = new ArrayList<>();
        for (float value : event.values) {
            values.add((double) value);
        }
        sink.success(values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
