/*
 * Drives DispatchHandler through each role its kind number selects: channel calls into
 * SensorsPlugin, player and stats callbacks, a future function, surface requests, task success and
 * failure, caption parsing, stream-update tagging, audio release and value mapping. Each test
 * builds a handler around one target, fires the callback, then inspects the target's public
 * fields. Robolectric supplies the SensorManager shadow that records sensor registrations and the
 * main looper that queued work waits on until the test idles it.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Size;

import app.analytics.SessionStats;
import app.calls.ChannelCall;
import app.camera.CameraListener;
import app.camera.PreviewSurfaceRequest;
import app.capture.MutableConfig;
import app.capture.StreamUpdateSource;
import app.concurrent.FutureCompleter;
import app.extractor.TrackOutputs;
import app.futures.FutureResult;
import app.internal.FutureFunction;
import app.messaging.ChannelResult;
import app.player.DecoderCounters;
import app.player.PlayerEvent;
import app.player.PlayerListener;
import app.player.PlayerSnapshot;
import app.player.PlayerWrapper;
import app.plugin.TaskSession;
import app.preview.SurfaceProducerCallback;
import app.sensors.SensorsPlugin;
import app.source.MediaLoadInfo;
import app.streams.AudioSourceHost;
import app.util.ByteCursor;
import app.video.StreamObserver;
import app.video.VideoOutputState;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallbacksTest {
    // Records the one reply a call gets.
    static class Reply implements ChannelResult {
        /**
         * Records which of the three reply methods ran, so a test can assert on exactly one reply
         * per call.
         */
        String kind;
        /**
         * Only success fills this field, so on an error or notImplemented reply it stays null.
         */
        Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // The error code and message are dropped, so tests can only tell that some error came
            // back.
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    /**
     * Routes one method call through kind 18, which forwards it to the plugin's method-call
     * handling. The reply object is returned so the caller can check which kind of answer the
     * plugin gave.
     */
    static Reply call(SensorsPlugin plugin, String method, Object arguments) {
        Reply reply = new Reply();
        new DispatchHandler(18, plugin).onCall(reply, new ChannelCall(method, arguments));
        return reply;
    }

    @Test
    public void samplingPeriodCallsStoreThePeriodAndReRegister() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        // A phone without the barometer, while the app listens: the period is kept, nothing registers.
        SensorsPlugin bare = new SensorsPlugin(context);
        bare.barometerStreamHandler.onListen(event -> { });
        assertEquals("success", call(bare, "setBarometerSamplingPeriod", 200000).kind);
        assertEquals(200000, bare.barometerStreamHandler.samplingPeriod);
        assertTrue(shadow.getListeners().isEmpty());
        // The types, handlers and methods arrays share one order, so index i ties a sensor type to
        // its stream handler and its channel method.
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LINEAR_ACCELERATION,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE};
        for (int type : types) {
            // The sensors are added before the plugin below is built, so its handlers find their
            // sensors, while the plugin called bare, built before, has none.
            shadow.addSensor(ShadowSensor.newInstance(type));
        }
        SensorsPlugin plugin = new SensorsPlugin(context);
        SensorsPlugin.StreamHandler[] handlers = {plugin.accelerometerStreamHandler, plugin.magnetometerStreamHandler,
                plugin.userAccelStreamHandler, plugin.gyroscopeStreamHandler, plugin.barometerStreamHandler};
        String[] methods = {"setAccelerationSamplingPeriod", "setMagnetometerSamplingPeriod",
                "setUserAccelerometerSamplingPeriod", "setGyroscopeSamplingPeriod", "setBarometerSamplingPeriod"};
        // No one listens yet: the period is kept for the first listener.
        assertEquals("success", call(plugin, "setGyroscopeSamplingPeriod", 60000).kind);
        assertEquals(60000, plugin.gyroscopeStreamHandler.samplingPeriod);
        assertTrue(shadow.getListeners().isEmpty());
        for (int i = 0; i < 5; i++) {
            SensorsPlugin.StreamHandler handler = handlers[i];
            // Guards the index pairing: a mismatch here means the arrays fell out of order, not
            // that registration failed.
            assertEquals(types[i], handler.sensor.getType());
            handler.onListen(event -> { });
            // Periods 20000 to 20004 differ per handler, so each check proves that call set its
            // own handler's period and no other.
            assertEquals("success", call(plugin, methods[i], 20000 + i).kind);
            assertEquals(20000 + i, handler.samplingPeriod);
            // With a listener attached, a period change leaves the handler registered for its
            // sensor.
            assertTrue(shadow.hasListener(handler.sensorListener, handler.sensor));
        }
        // One listener per sensor, even though each handler both started listening and then had
        // its period changed.
        assertEquals(5, shadow.getListeners().size());
        // A method name the plugin doesn't know gets notImplemented rather than an error.
        assertEquals("notImplemented", call(plugin, "setCompassSamplingPeriod", 1).kind);
    }

    @Test
    public void playerEventsReachListenersAndStats() {
        List<Object> seen = new ArrayList<>();
        PlayerListener listener = new PlayerListener() {
            @Override
            public void onMetadata(Object metadata) {
                seen.add(metadata);
            }

            @Override
            public void onEvent(PlayerEvent event) {
                seen.add(event);
            }

            @Override
            public void onItems(List<?> items) {
                seen.add(items);
            }
        };
        PlayerEvent event = new PlayerEvent();
        // Kinds 0, 1 and 2 pass the snapshot's title, the event and the item list to onMetadata,
        // onEvent and onItems, and seen keeps their call order.
        new DispatchHandler(0, new PlayerWrapper(new PlayerSnapshot("title"))).accept(listener);
        new DispatchHandler(1, event).accept(listener);
        new DispatchHandler(2, List.of("a", "b")).accept(listener);
        assertEquals(List.of("title", event, List.of("a", "b")), seen);

        SessionStats stats = new SessionStats();
        PlayerSnapshot snapshot = new PlayerSnapshot(null);
        new DispatchHandler(4, snapshot).accept(stats);
        assertSame(snapshot, stats.latestSnapshot);
        DecoderCounters counters = new DecoderCounters();
        counters.droppedCount = 3;
        counters.skippedCount = 2;
        // Kind 5 adds to the totals on each call rather than replacing them: two calls give 3 + 3
        // = 6 dropped and 2 + 2 = 4 skipped.
        new DispatchHandler(5, counters).accept(stats);
        new DispatchHandler(5, counters).accept(stats);
        assertEquals(6, stats.totalDropped);
        assertEquals(4, stats.totalSkipped);
        // The five-argument form copies the load info's data type, 2 here, into the stats.
        new DispatchHandler(null, null, new MediaLoadInfo(2), null, false).accept(stats);
        assertEquals(2, stats.lastDataType);
        // Only shows that this three-argument form is accepted by stats without throwing; nothing
        // about stats is checked afterwards.
        new DispatchHandler(null, "ignored", 10L).accept(stats);

        // The same argument shape aimed at a PlayerListener fails with a ClassCastException
        // instead of being ignored.
        assertThrows(ClassCastException.class, () -> new DispatchHandler(null, null, 0L).accept(listener));
    }

    @Test
    public void applyGivesTheFunctionsFuture() {
        FutureResult future = new FutureResult();
        FutureFunction function = input -> "frame".equals(input) ? future : null;
        // Kind 3 returns whatever the wrapped function gives for the same input, the very future
        // object.
        assertSame(future, new DispatchHandler(3, function).apply("frame"));
    }

    @Test
    public void surfaceRequestGetsTheSurfaceAfterSizing() {
        TextureRegistry.SurfaceProducer producer = new TextureRegistry.SurfaceProducer();
        PreviewSurfaceRequest request = new PreviewSurfaceRequest(new Size(640, 480));
        new DispatchHandler(8, producer).onSurfaceRequested(request);
        // The producer is sized to the request's 640 by 480 before the request receives the
        // producer's surface.
        assertEquals(640, producer.width);
        assertEquals(480, producer.height);
        assertSame(producer.getSurface(), request.surface);
        // The releaser holds the same surface the request got, so releasing it frees the
        // producer's surface.
        assertSame(request.surface, request.releaser.surface);
        assertSame(request, ((SurfaceProducerCallback) producer.callback).request);
    }

    @Test
    public void taskResultsAndFailuresByKind() {
        List<Object> seen = new ArrayList<>();
        new DispatchHandler(26, (app.plugin.SuccessForwarder) seen::add).onSuccess("forwarded");
        new DispatchHandler(9, (app.preview.ResultSink) seen::add).onSuccess("delivered");
        TaskSession session = new TaskSession(seen::add);
        // Kinds 27 and 28 forward a failure's message, or the exception's class name when the
        // message is null.
        new DispatchHandler(27, session).onFailure(new IllegalStateException("billing unavailable"));
        new DispatchHandler(27, session).onFailure(new IllegalStateException());
        new DispatchHandler(28, (app.functions.UnaryOperation) seen::add).onFailure(new java.io.IOException("timeout"));
        new DispatchHandler(28, (app.functions.UnaryOperation) seen::add).onFailure(new java.io.IOException());
        assertEquals(List.of("forwarded", "delivered", "billing unavailable", "java.lang.IllegalStateException",
                "timeout", "java.io.IOException"), seen);
    }

    @Test
    public void setsTheVideoOutputListener() {
        VideoOutputState state = new VideoOutputState();
        CameraListener listener = new CameraListener() { };
        // Kind 10 stores the listener on the state directly.
        new DispatchHandler(10, state).setListener(listener);
        assertSame(listener, state.listener);
    }

    @Test
    public void captionsFromSeiMessagesAndGroupedData() {
        byte[] ccData = {(byte) 0xC2, (byte) 0xFF, (byte) 0xFC, 0x14, 0x2C, (byte) 0xFC, (byte) 0x94, 0x20};
        byte[] sei = new byte[13 + ccData.length + 1];
        // A user-data message first (type 5) is skipped, then the caption message (type 4), then the trailing bits.
        byte[] head = {5, 1, 0, 4, 16, (byte) 0xB5, 0, 0x31, 'G', 'A', '9', '4', 3};
        System.arraycopy(head, 0, sei, 0, 13);
        System.arraycopy(ccData, 0, sei, 13, ccData.length);
        sei[sei.length - 1] = (byte) 0x80;
        byte[] expected = {(byte) 0xFC, 0x14, 0x2C, (byte) 0xFC, (byte) 0x94, 0x20};

        // Two outputs, each of which must receive every sample the handlers emit.
        TrackOutputs outputs = new TrackOutputs(2);
        // Kind 12 parses the 22-byte SEI buffer (13 head bytes, 8 caption bytes, 1 trailing byte);
        // kind 13 takes the caption bytes as they are. Expected is ccData without its first two
        // bytes, so both paths must give the same six bytes.
        new DispatchHandler(12, outputs).dispatchFrame(1000L, new ByteCursor(sei));
        new DispatchHandler(13, outputs).dispatchFrame(2000L, new ByteCursor(ccData));
        for (TrackOutputs.Output output : outputs.outputs) {
            assertEquals(List.of(1000L, 2000L), output.times);
            assertEquals(2, output.samples.size());
            for (byte[] sample : output.samples) {
                assertArrayEquals(expected, sample);
            }
        }
    }

    @Test
    public void streamUpdateIsTaggedAndStopsOnCancel() {
        StreamUpdateSource capture = new StreamUpdateSource();
        FutureCompleter completer = new FutureCompleter();
        // Kind 16 stores the completer's hash code as the stream-update option and returns the key
        // with that hash in hex, e.g. a hash of 255 gives "...streamUpdate[0xff]".
        Object label = new DispatchHandler(16, capture).describe(completer);
        String key = "androidx.camera.video.VideoCapture.streamUpdate";
        assertEquals(String.format("%s[0x%x]", key, completer.hashCode()), label);
        assertEquals(completer.hashCode(), ((MutableConfig) capture.source.config).options.get(key));
        assertEquals(1, capture.source.observers.size());
        StreamObserver observer = capture.source.observers.get(0);
        assertSame(completer, observer.completer);
        assertFalse(observer.done.get());

        // Cancelling leaves the observer in place at first, because its removal is posted to the
        // main looper.
        completer.cancellationFuture.set(null);
        assertEquals(1, capture.source.observers.size());
        // Idling the looper runs the posted cancel task, which marks the observer done and removes
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.source.observers.isEmpty());
        assertTrue(observer.done.get());
    }

    @Test
    public void audioReleaseRunsOnTheSourcesExecutor() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        AudioSourceHost source = new AudioSourceHost(executor);
        FutureCompleter completer = new FutureCompleter();
        // Kind 15 returns the label and posts the release to the source's own executor.
        assertEquals("AudioSource-release", new DispatchHandler(15, source).describe(completer));
        // Shutting down and awaiting termination lets the queued release finish before the
        // asserts; checking at once could see it unreleased.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(source.released);
        assertTrue(completer.future.done);
        assertNull(completer.future.value);
    }

    @Test
    public void applyValueByKind() {
        List<Object> seen = new ArrayList<>();
        // Kind 11 passes the value to the callback and always returns null.
        assertNull(new DispatchHandler(11, (app.callback.VoidCallback) input -> {
            seen.add(input);
            return null;
        }).applyValue("done"));
        assertEquals(List.of("done"), seen);
        // Kind 20 applies the timestamp mapper: 1000 + 500 = 1500.
        assertEquals(1500L, new DispatchHandler(20, (app.timing.TimestampMapper) t -> t + 500).applyValue(1000L));
    }
}
