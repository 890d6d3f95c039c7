/*
 * Tests TaggedDelegate, whose behaviour depends on what its constructor receives: an integer kind
 * alone, a kind with a target object, or a single context or other object. Given a stream, it
 * reads unsigned bytes and shorts, fills buffers and skips. Given an array pool, it copies a
 * stream to a file, and given plugins it sets pointer icons or looks up localized strings. Given a
 * camera, it resolves feature groups; given callbacks, it reports success or failure. With other
 * targets it builds factories, removes list entries, forwards purchase updates or refreshes a
 * capture, with Robolectric supplying the context, resources and log.
 */
package app.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.PointerIcon;

import camera.ptp.CameraSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.sync.Mutex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaggedDelegateTest {
    /**
     * The Robolectric application context, used for views, resources and CameraSession.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // Hands out at most two bytes per read and never skips, like a slow network stream.
    static class StallingStream extends ByteArrayInputStream {
        StallingStream(byte[] data) {
            super(data);
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            // Capping every read at two bytes forces a caller to loop until it has the number of
            // bytes it asked for.
            return super.read(b, off, Math.min(len, 2));
        }

        @Override
        public synchronized long skip(long n) {
            // Because this skip never advances, any skip that does move forward, as in the test
            // below, has to read past the bytes instead.
            return 0;
        }
    }

    /**
     * Minimal feature whose a() reports the type given to the constructor, so each type can be
     * checked on its own; a null type makes resolution throw.
     */
    static class Feature extends F.a_2 {
        final H.b_2 type;

        Feature(H.b_2 type) {
            this.type = type;
        }

        @Override
        public H.b_2 a() {
            return type;
        }
    }

    @Test
    public void readsBytesShortsAndSkips() throws Exception {
        TaggedDelegate reader = new TaggedDelegate(0, new StallingStream(new byte[] {(byte) 0xFF, 0x12, 0x34, 1, 2, 3, 4}));
        // 0xFF comes back as 255 rather than -1, and the next two bytes combine high byte first
        // into 0x1234.
        assertEquals(255, reader.getUInt8());
        assertEquals(0x1234, reader.getUInt16());
        byte[] buffer = new byte[10];
        // A request for 10 bytes with only 4 left returns 4 after several two-byte reads. A
        // zero-length request returns 0.
        assertEquals(4, reader.read(10, buffer));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(buffer, 4));
        assertEquals(0, reader.read(0, buffer));
        // Once the stream is exhausted, both a buffered read and getUInt8 throw EndOfFileException
        // instead of returning -1.
        assertThrows(app.images.EndOfFileException.class, () -> reader.read(10, buffer));
        assertThrows(app.images.EndOfFileException.class, reader::getUInt8);

        TaggedDelegate skipper = new TaggedDelegate(0, new StallingStream(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}));
        // A negative count skips nothing and returns 0.
        assertEquals(0, skipper.skip(-5));
        // Skipping 4 moves past bytes 0 to 3 even though the stream's own skip does nothing, so
        // the next byte read is 4. A request for 10 with 5 bytes left then skips 5.
        assertEquals(4, skipper.skip(4));
        assertEquals(4, skipper.getUInt8());
        assertEquals(5, skipper.skip(10));
    }

    @Test
    public void encodesStreamToFileAndReturnsBufferToPool() throws Exception {
        app.images.ArrayPool pool = new app.images.ArrayPool();
        // One 65536-byte array is placed in the pool so the test can confirm that encode takes
        // this exact array and puts it back.
        byte[] pooled = new byte[65536];
        pool.put(pooled);
        TaggedDelegate encoder = new TaggedDelegate(0, pool);
        // 150000 random bytes from a fixed seed span several 65536-byte passes, so the copy loop
        // runs more than once.
        byte[] data = new byte[150000];
        new java.util.Random(1).nextBytes(data);
        File file = File.createTempFile("encode", ".bin");
        // The file matches the input byte for byte, and afterwards the pool returns the same
        // array.
        assertTrue(encoder.encode(new ByteArrayInputStream(data), file, new app.images.Options()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertSame(pooled, pool.get(65536, byte[].class));

        pool.put(pooled);
        // Writing to a directory fails: encode returns false instead of throwing, and the buffer
        // still goes back to the pool.
        assertFalse(encoder.encode(new ByteArrayInputStream(data), file.getParentFile(), new app.images.Options()));
        assertSame(pooled, pool.get(65536, byte[].class));

        pool.put(pooled);
        InputStream broken = new InputStream() {
            @Override
            public int read() {
                throw new IllegalStateException("broken");
            }
        };
        // An exception from the input stream propagates out of encode, yet the pooled buffer is
        // still returned.
        assertThrows(IllegalStateException.class, () -> encoder.encode(broken, file, new app.images.Options()));
        assertSame(pooled, pool.get(65536, byte[].class));
    }

    @Test
    public void setsPointerIconByName() {
        host.HostView view = new host.HostView(context);
        TaggedDelegate cursor = new TaggedDelegate(0, new host.MouseCursorPlugin(view));
        // "help" selects the system help icon, and an unknown name falls back to the arrow icon.
        cursor.setPointerIconByName("help");
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HELP), view.getPointerIcon());
        cursor.setPointerIconByName("noSuchCursor");
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW), view.getPointerIcon());
    }

    @Test
    public void readsStringResourceByNameAndLocale() {
        // The framework package carries translated strings, so it plays the app package here.
        Context app = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "android";
            }
        };
        TaggedDelegate strings = new TaggedDelegate(0, new host.LocalizationPlugin(app));
        // A null locale uses the default resources, "fr" gives the French string, and a name with
        // no matching resource returns null instead of throwing.
        assertEquals("Cancel", strings.getStringResource("cancel", null));
        assertEquals("Annuler", strings.getStringResource("cancel", "fr"));
        assertNull(strings.getStringResource("no_such_string", "fr"));
    }

    @Test
    public void resolvesFeatureSettingPerType() {
        UseCases useCases = new UseCases();
        // Each row pairs a feature type with one use case. A string names the use cases the
        // feature needs, and null means the given use case already fits; for example, IMAGE_FORMAT
        // with a preview asks for IMAGE_CAPTURE.
        assertEquals("IMAGE_CAPTURE", required(H.b_2.IMAGE_FORMAT, useCases.preview));
        assertNull(required(H.b_2.IMAGE_FORMAT, useCases.image));
        assertEquals("PREVIEW or VIDEO_CAPTURE", required(H.b_2.DYNAMIC_RANGE, useCases.analysis));
        assertNull(required(H.b_2.DYNAMIC_RANGE, useCases.video));
        assertEquals("PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS", required(H.b_2.FPS_RANGE, useCases.image));
        assertNull(required(H.b_2.FPS_RANGE, useCases.analysis));
        assertEquals("VIDEO_CAPTURE", required(H.b_2.RECORDING_QUALITY, useCases.preview));
        assertNull(required(H.b_2.RECORDING_QUALITY, useCases.video));
        List none = Collections.emptyList();
        // Even with no use cases at all, RECORDING_QUALITY reports VIDEO_CAPTURE.
        assertEquals("VIDEO_CAPTURE", TaggedDelegate.resolveFeatureSetting(new Feature(H.b_2.RECORDING_QUALITY), none).a);

        H.f_2 onlyPreview = new H.f_2(M.b_2.PREVIEW);
        I.e_2 missing = TaggedDelegate.resolveFeatureSetting(onlyPreview, List.of(useCases.image));
        // Image capture alone is not one of the three use cases the PREVIEW setting accepts, so
        // the result lists them in a and keeps the setting itself in b.
        assertEquals("PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS", missing.a);
        assertSame(onlyPreview, missing.b);
        // Image analysis is among those three, so nothing is reported. The ON setting instead
        // needs video capture, which a preview cannot supply.
        assertNull(TaggedDelegate.resolveFeatureSetting(onlyPreview, List.of(useCases.analysis)));
        assertEquals("VIDEO_CAPTURE", TaggedDelegate.resolveFeatureSetting(new H.f_2(M.b_2.ON), List.of(useCases.preview)).a);
        assertNull(TaggedDelegate.resolveFeatureSetting(new H.f_2(M.b_2.ON), List.of(useCases.video)));

        // A feature with no type makes resolution throw.
        assertThrows(RuntimeException.class, () -> TaggedDelegate.resolveFeatureSetting(new Feature(null), List.of(useCases.image)));
    }

    /**
     * Holds one instance of each use-case class; the video entry is the base class given the name
     * "VideoCapture-1" in i.
     */
    static class UseCases {
        final E.U0_2 image = new E.h0_2(0);
        final E.U0_2 preview = new E.y0_2();
        final E.U0_2 analysis = new E.V_2();
        final E.U0_2 video = new E.U0_2();

        UseCases() {
            video.i = "VideoCapture-1";
        }
    }

    /**
     * Resolves one feature against one use case and returns only the message text, or null when
     * nothing is reported.
     */
    private static String required(H.b_2 type, E.U0_2 useCase) {
        I.e_2 result = TaggedDelegate.resolveFeatureSetting(new Feature(type), List.of(useCase));
        return result == null ? null : result.a;
    }

    @Test
    public void resolvesFeatureGroupByPriority() {
        Feature hdr = new Feature(H.b_2.DYNAMIC_RANGE);
        Feature fps = new Feature(H.b_2.FPS_RANGE);
        Feature hlg = new Feature(H.b_2.DYNAMIC_RANGE);
        Feature unsupported = new Feature(H.b_2.IMAGE_FORMAT);
        // Records, in order, every group the resolver passes to the camera's b check.
        List<Set> asked = new ArrayList<>();
        // Supports each feature but the last, and never hdr together with fps.
        K.G_2 camera = new K.G_2() {
            @Override
            public boolean a(F.a_2 feature) {
                return feature != unsupported;
            }

            @Override
            public void b(E.s0_2 config, G.c group) throws Q.d_2 {
                asked.add(group.a);
                if (group.a.contains(hdr) && group.a.contains(fps)) {
                    throw new Q.d_2("hdr with fps");
                }
            }
        };
        TaggedDelegate resolver = new TaggedDelegate(0, camera);
        E.s0_2 config = new E.s0_2(new LinkedHashSet(), List.of(new E.y0_2()));
        // Priority order is hdr, fps, hlg. The camera refuses {hdr, fps}, and the group that comes
        // back is {hdr} alone.
        I.f_2 result = resolver.resolveFeatureGroupByPriority(config, new ArrayList(List.of(hdr, fps, hlg)), 0, List.of());
        assertEquals(new LinkedHashSet(List.of(hdr)), ((I.b_2) result).a.a);
        // {hdr, fps, hlg} and {hdr, hlg} never reach the camera: two features of one type.
        assertEquals(List.of(Set.of(hdr, fps), Set.of(hdr)), asked);

        E.s0_2 requiring = new E.s0_2(new LinkedHashSet(List.of(unsupported)), List.of());
        // When the config already requires a feature the camera does not support, the resolver
        // returns the shared value I.c.a.
        assertSame(I.c.a, resolver.resolveFeatureGroupByPriority(requiring, new ArrayList(List.of(fps)), 0, List.of()));
    }

    @Test
    public void reportsSuccessAndFailureByKind() {
        List<E5.I0_2> results = new ArrayList<>();
        E5.a0_2 callback = results::add;
        // The kind decides what reaches the callback. Kind 16 replaces the value with null, and
        // kinds 19 and 0 keep it, with kind 0 turning 7 into the long 7L.
        new TaggedDelegate(16, callback).onSuccess("ignored");
        E.K_2 value = new E.K_2();
        new TaggedDelegate(19, callback).onSuccess(value);
        new TaggedDelegate(0, callback).onSuccess(7);
        IOException failure = new IOException("lost");
        // An IOException sets d true under kinds 20 and 0, and kind 0 also passes it in c. An E.n
        // failure reports d false under both 18 and 0, and every failure carries a null value.
        new TaggedDelegate(20, callback).onFailure(failure);
        new TaggedDelegate(18, callback).onFailure(new E.n("canceled"));
        new TaggedDelegate(0, callback).onFailure(new E.n("canceled"));
        new TaggedDelegate(0, callback).onFailure(failure);
        assertEquals(Arrays.asList(null, value, 7L, null, null, null, null), results.stream().map(r -> r.value).toList());
        assertEquals(List.of(false, false, false, true, false, false, true), results.stream().map(r -> r.d).toList());
        assertSame(failure, results.get(6).c);

        int[] runs = new int[3];
        // Each runnable-style target fires on one outcome only: kind 14 on success, and kinds 11
        // and 12 on failure. After five calls, each counter is at 1.
        new TaggedDelegate(14, (U.j_2) () -> runs[0]++).onSuccess(null);
        new TaggedDelegate(11, (E.p0_2) () -> runs[1]++).onFailure(failure);
        new TaggedDelegate(12, (E.b0_2) () -> runs[2]++).onFailure(failure);
        new TaggedDelegate(11, (E.p0_2) () -> runs[1]++).onSuccess(null);
        new TaggedDelegate(14, (U.j_2) () -> runs[0]++).onFailure(failure);
        assertArrayEquals(new int[] {1, 1, 1}, runs);
    }

    @Test
    public void storesAndClearsEventSink() {
        CameraSession session = new CameraSession(context);
        TaggedDelegate handler = new TaggedDelegate(0, session);
        host.EventSink sink = event -> { };
        // onListen stores the sink in the session, and onCancel clears it to null.
        handler.onListen(sink);
        assertSame(sink, session.getEventSink());
        handler.onCancel();
        assertNull(session.getEventSink());
    }

    @Test
    public void buildsFactoriesAndConstructorDelegates() throws Exception {
        B2.s_2 s = new B2.s_2();
        B2.e_2 e = new B2.e_2();
        // Kind 3 over its two-part target builds an object whose a holds those parts in order.
        // Kind 0 over the parts object collects its seven fields t to z in order.
        assertArrayEquals(new Object[] {s, e}, ((B2.p_2) new TaggedDelegate(3, new A0.d_2(s, e)).get()).a);
        j.Q0_2 parts = new j.Q0_2();
        Object[] seven = {new E2.e_2(), new E2.e_2(), new E2.e_2(), new E2.e_2(), new B2.t_2(), new B2.t_2(), new B2.e_2()};
        parts.t = seven[0]; parts.u = seven[1]; parts.v = seven[2]; parts.w = seven[3];
        parts.x = seven[4]; parts.y = seven[5]; parts.z = seven[6];
        assertArrayEquals(seven, ((B2.w_2) new TaggedDelegate(0, parts).get()).a);

        TaggedDelegate decoderFactory = new TaggedDelegate(23);
        // Kind 23 builds a factory that holds the delegate itself. Kind 26's delegate is another
        // TaggedDelegate, which is returned inside the built factory and holds a delegate of type
        // F2.n.
        assertSame(decoderFactory.delegate, ((F2.c) decoderFactory.build(new app.images.MultiModelLoaderFactory())).b);
        TaggedDelegate cachedFactory = new TaggedDelegate(26);
        TaggedDelegate inner = (TaggedDelegate) ((G2.a_2) cachedFactory.build(new app.images.MultiModelLoaderFactory())).a;
        assertSame(cachedFactory.delegate, inner);
        assertTrue(inner.delegate instanceof F2.n);
        // Kind 5 creates a Mutex, and the context constructor creates a D2.e_2.
        assertTrue(new TaggedDelegate(5).delegate instanceof Mutex);
        assertTrue(new TaggedDelegate(context).delegate instanceof D2.e_2);

        // The pool starts with no core threads and lets idle threads go after 60 seconds, yet it
        // still runs submitted work.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) new TaggedDelegate(new z6.d_2()).delegate;
        assertEquals(0, pool.getCorePoolSize());
        assertEquals(60, pool.getKeepAliveTime(TimeUnit.SECONDS));
        assertEquals("ran", pool.submit(() -> "ran").get(5, TimeUnit.SECONDS));
        pool.shutdown();
    }

    @Test
    public void removesNotifiesAndRefreshes() {
        B.B_2 owner = new B.B_2();
        y.c0_2 kept = new y.c0_2(true);
        y.c0_2 dropped = new y.c0_2(false);
        owner.u.addAll(List.of(kept, dropped));
        TaggedDelegate remover = new TaggedDelegate(0, owner);
        // The flagged entry stays in owner.u, and the unflagged one is removed.
        remover.removeUnlessFlagged(kept);
        remover.removeUnlessFlagged(dropped);
        assertEquals(List.of(kept), owner.u);

        // The handler on the other side answers the first message and is gone for the second.
        List<Object> sent = new ArrayList<>();
        host.Messenger messenger = (channel, message, reply) -> {
            sent.add(channel);
            sent.add(message);
            reply.reply(sent.size() == 2 ? List.of() : null);
        };
        TaggedDelegate api = new TaggedDelegate(0, new G5.g(messenger));
        List purchases = List.of("purchase-1");
        // The update is sent on the onPurchasesUpdated channel as a one-element list. Its entry
        // carries the result code and message in a and the purchases in b.
        api.notifyPurchasesUpdated(new v2.e_2(0, "ok"), purchases);
        String channel = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated";
        assertEquals(channel, sent.get(0));
        G5.J_2 update = (G5.J_2) ((List) sent.get(1)).get(0);
        assertEquals(List.of(0, "ok"), update.a);
        assertEquals(purchases, update.b);
        assertTrue(ShadowLog.getLogsForTag("IN_APP_PURCHASE").isEmpty());
        // The second send gets a null reply, which is logged as a connection error naming the
        // channel.
        api.notifyPurchasesUpdated(new v2.e_2(6, "error"), List.of());
        assertTrue(ShadowLog.getLogsForTag("IN_APP_PURCHASE").get(0).msg.contains("connection on channel: '" + channel));

        int[] applied = new int[1];
        E.h0_2 capture = new E.h0_2(1) {
            @Override
            public void N() {
                applied[0]++;
            }
        };
        TaggedDelegate refresher = new TaggedDelegate(0, capture);
        // refreshIfChanged leaves s null. With s set to 1 and then 2 across three refreshes, N
        // runs only once.
        capture.s.set(1);
        refresher.refreshIfChanged();
        capture.s.set(2);
        refresher.refreshIfChanged();
        refresher.refreshIfChanged();
        assertEquals(1, applied[0]);
        assertNull(capture.s.get());
    }
}
