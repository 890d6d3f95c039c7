/*
 * Packs many small, unrelated callbacks into one class, each chosen by an int kind and acting on
 * an untyped delegate cast to whatever that kind expects. It acts as a future callback, a stream
 * handler that sets or clears a camera session's event sink, a supplier, a model-loader factory, a
 * stream-to-file encoder, and a byte reader. getUInt8, getUInt16, read and skip all share one
 * InputStream. Other helpers resolve camera feature groups, map cursor names to pointer icons,
 * look up localized strings and send purchase updates over a message channel. Kind and delegate
 * are fixed at construction, so the constructor chosen decides which methods can run without a
 * ClassCastException.
 */
package app.internal;

import E.K_2;
import E.U0_2;
import E.V_2;
import E.b0_2;
import E.h0_2;
import E.p0_2;
import E.s0_2;
import E.y0_2;

import E5.H0_2;
import E5.I0_2;
import E5.a0_2;

import Z3.C4_2;
import Z3.k0_2;
import Z3.s4_2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.PointerIcon;

import app.futures.FutureCallback;
import app.images.ArrayPool;
import app.images.ByteReader;
import app.images.Encoder;
import app.images.EndOfFileException;
import app.images.ModelLoader;
import app.images.ModelLoaderFactory;
import app.images.MultiModelLoaderFactory;
import app.images.Options;
import app.images.Supplier;

import j.Q0_2;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlinx.coroutines.sync.MutexKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import y.c0_2;

public final class TaggedDelegate implements FutureCallback, host.StreamHandler, Supplier, ModelLoaderFactory, Encoder, ByteReader {
    /**
     * Selects the branch in the switch-based methods. Values used here include 3, 7, 9, 11, 12,
     * 14, 16 to 20, 23, 24 and 26.
     */
    public final int kind;
    /**
     * Every method casts this to the type it expects, so a delegate that does not match the method
     * called fails with ClassCastException at call time.
     */
    public final Object delegate;

    public TaggedDelegate(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    // Returns the use cases the feature needs when none of them is bound, else null.
    public static I.e_2 resolveFeatureSetting(F.a_2 feature, List useCases) {
        boolean hasImageCapture;
        boolean hasPreviewOrVideoCapture;
        boolean hasPreviewVideoOrAnalysis;
        boolean hasVideoCapture;
        String requiredUseCase;
        // Four scans over the bound use cases set one presence flag each, and each scan stops at
        // its first match. An empty list leaves all four flags false.
        if (useCases == null || !useCases.isEmpty()) {
            Iterator it = useCases.iterator();
            while (true) {
                if (!it.hasNext()) {
                    hasImageCapture = false;
                    break;
                }
                if (((U0_2) it.next()) instanceof h0_2) {
                    hasImageCapture = true;
                    break;
                }
            }
        } else {
            hasImageCapture = false;
        }
        if (useCases == null || !useCases.isEmpty()) {
            Iterator it2 = useCases.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    hasPreviewOrVideoCapture = false;
                    break;
                }
                U0_2 useCase = (U0_2) it2.next();
                // C4_2.c is also the whole test for hasVideoCapture. The third scan adds V_2 to
                // this one, so any use case that sets hasPreviewOrVideoCapture also sets
                // hasPreviewVideoOrAnalysis.
                if ((useCase instanceof y0_2) || C4_2.c(useCase)) {
                    hasPreviewOrVideoCapture = true;
                    break;
                }
            }
        } else {
            hasPreviewOrVideoCapture = false;
        }
        if (useCases == null || !useCases.isEmpty()) {
            Iterator it3 = useCases.iterator();
            while (true) {
                if (!it3.hasNext()) {
                    hasPreviewVideoOrAnalysis = false;
                    break;
                }
                U0_2 useCase = (U0_2) it3.next();
                if ((useCase instanceof y0_2) || (useCase instanceof V_2) || C4_2.c(useCase)) {
                    hasPreviewVideoOrAnalysis = true;
                    break;
                }
            }
        } else {
            hasPreviewVideoOrAnalysis = false;
        }
        if (useCases == null || !useCases.isEmpty()) {
            Iterator it4 = useCases.iterator();
            while (true) {
                if (!it4.hasNext()) {
                    hasVideoCapture = false;
                    break;
                }
                if (C4_2.c((U0_2) it4.next())) {
                    hasVideoCapture = true;
                    break;
                }
            }
        } else {
            hasVideoCapture = false;
        }
        // Each feature type builds a message naming the use cases it needs and drops it to null
        // when one of them is bound. For example, FPS_RANGE with only an h0_2 bound keeps its
        // three-name message and yields an I.e_2.
        switch (feature.a()) {
            case IMAGE_FORMAT:
                requiredUseCase = G.g.IMAGE_CAPTURE.toString();
                if (hasImageCapture) {
                    requiredUseCase = null;
                }
                break;
            case DYNAMIC_RANGE:
                requiredUseCase = G.g.PREVIEW + " or " + G.g.VIDEO_CAPTURE;
                if (hasPreviewOrVideoCapture) {
                    requiredUseCase = null;
                }
                break;
            case FPS_RANGE:
                requiredUseCase = G.g.PREVIEW + " or " + G.g.VIDEO_CAPTURE + " or " + G.g.IMAGE_ANALYSIS;
                if (hasPreviewVideoOrAnalysis) {
                    requiredUseCase = null;
                }
                break;
            case VIDEO_STABILIZATION:
                // Stabilization depends on its mode. PREVIEW accepts any of the three streaming
                // use cases and ON needs video capture. Any other mode needs nothing.
                M.b_2 stabilizationMode = ((H.f_2) feature).a;
                switch (stabilizationMode) {
                    case PREVIEW:
                        requiredUseCase = G.g.PREVIEW + " or " + G.g.VIDEO_CAPTURE + " or " + G.g.IMAGE_ANALYSIS;
                        if (hasPreviewVideoOrAnalysis) {
                            requiredUseCase = null;
                        }
                        break;
                    case ON:
                        requiredUseCase = G.g.VIDEO_CAPTURE.toString();
                        if (hasVideoCapture) {
                            requiredUseCase = null;
                        }
                        break;
                    default:
                        requiredUseCase = null;
                        break;
                }
                break;
            case RECORDING_QUALITY:
                requiredUseCase = G.g.VIDEO_CAPTURE.toString();
                if (hasVideoCapture) {
                    requiredUseCase = null;
                }
                break;
            default:
                // An unrecognised feature type throws instead of returning null.
                throw new NoWhenBranchMatchedException();
        }
        if (requiredUseCase != null) {
            return new I.e_2(requiredUseCase, feature);
        }
        return null;
    }

    private final void ignoreFailure(Throwable error) {
    }

    @Override
    public void onListen(host.EventSink sink) {
        ((camera.ptp.CameraSession) this.delegate).setEventSink(sink);
    }

    /**
     * Returns one byte as an unsigned value from 0 to 255. End of stream throws EndOfFileException
     * instead of returning -1. Anything thrown, including that EndOfFileException, leaves unchanged
     * through sneakyThrow.
     */
    @Override
    public short getUInt8() throws EndOfFileException {
        try {
            int value = ((InputStream) this.delegate).read();
            if (value == -1) {
                throw new EndOfFileException();
            }
            // read() returns 0 to 255 when it does not signal end of stream, so the short holds
            // the byte unsigned.
            return (short) value;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setPointerIconByName(String name) {
        host.MouseCursorViewDelegate view = ((host.MouseCursorPlugin) this.delegate).view;
        // Cursor names mapped to system pointer icon types, built once.
        if (host.MouseCursorPlugin.systemCursorTypes == null) {
            host.CursorTypeMap cursors = new host.CursorTypeMap(0);
            // Several names share a type and so show the same icon. For example, "move" and
            // "allScroll" share one type, and "resizeLeft", "resizeRight" and "resizeColumn" share
            // another.
            cursors.put("alias", 1010);
            cursors.put("allScroll", 1013);
            cursors.put("basic", 1000);
            cursors.put("cell", 1006);
            cursors.put("click", 1002);
            cursors.put("contextMenu", 1001);
            cursors.put("copy", 1011);
            cursors.put("forbidden", 1012);
            cursors.put("grab", 1020);
            cursors.put("grabbing", 1021);
            cursors.put("help", 1003);
            cursors.put("move", 1013);
            cursors.put("none", 0);
            cursors.put("noDrop", 1012);
            cursors.put("precise", 1007);
            cursors.put("text", 1008);
            cursors.put("resizeColumn", 1014);
            cursors.put("resizeDown", 1015);
            cursors.put("resizeDownLeft", 1016);
            cursors.put("resizeDownRight", 1017);
            cursors.put("resizeLeft", 1014);
            cursors.put("resizeLeftRight", 1014);
            cursors.put("resizeRight", 1014);
            cursors.put("resizeRow", 1015);
            cursors.put("resizeUp", 1015);
            cursors.put("resizeUpDown", 1015);
            cursors.put("resizeUpLeft", 1017);
            cursors.put("resizeUpRight", 1016);
            cursors.put("resizeUpLeftDownRight", 1017);
            cursors.put("resizeUpRightDownLeft", 1016);
            cursors.put("verticalText", 1009);
            cursors.put("wait", 1004);
            cursors.put("zoomIn", 1018);
            cursors.put("zoomOut", 1019);
            host.MouseCursorPlugin.systemCursorTypes = cursors;
        }
        // Names missing from the table fall back to the plain arrow icon.
        Integer cursorType = host.MouseCursorPlugin.systemCursorTypes.getOrDefault(name, PointerIcon.TYPE_ARROW);
        // The view is also cast to host.HostView to reach a Context for loading the system icon.
        Context context = ((host.HostView) view).getContext();
        PointerIcon systemIcon = PointerIcon.getSystemIcon(context, cursorType.intValue());
        view.setPointerIcon(systemIcon);
    }

    @Override
    public void onSuccess(Object result) {
        // Kinds 11 and 12 ignore the result and 14 runs its delegate. Kind 19 forwards the result
        // cast to K_2, and the default branch forwards it as a long. The remaining listed kinds
        // report completion with null.
        switch (this.kind) {
            case 11:
                break;
            case 12:
                break;
            case 14:
                ((U.j_2) this.delegate).run();
                break;
            case 16:
                I0_2.b(null, (a0_2) this.delegate);
                break;
            case 17:
                I0_2.b(null, (a0_2) this.delegate);
                break;
            case 18:
                I0_2.b(null, (a0_2) this.delegate);
                break;
            case 19:
                I0_2.b((K_2) result, (a0_2) this.delegate);
                break;
            case 20:
                I0_2.b(null, (a0_2) this.delegate);
                break;
            default:
                // The default branch needs an Integer result; a null or any other type throws
                // here.
                I0_2.b(((Integer) result).longValue(), (a0_2) this.delegate);
                break;
        }
    }

    @Override
    public int getUInt16() throws EndOfFileException {
        // The bytes are read big-endian, first byte high, and Java evaluates the left operand
        // first. Bytes 0x12 then 0x34 give 0x1234, which is 4660.
        return (getUInt8() << 8) | getUInt8();
    }

    public I.f_2 resolveFeatureGroupByPriority(s0_2 config, ArrayList candidates, int index, List selected) {
        // Each leaf takes one include-or-exclude choice per candidate. Inclusion is tried first,
        // so earlier candidates take priority. With candidates [A, B], the order tried is {A,B},
        // {A}, {B}, then none, and there are up to 2^n leaf checks.
        if (index >= candidates.size()) {
            Set set = (Set) config.g_2;
            List useCases = (List) config.e;
            // The config's own set comes first, then the chosen candidates. The LinkedHashSet
            // keeps that order and drops duplicates.
            LinkedHashSet features = new LinkedHashSet(SetsKt.plus(set, selected));
            Z3.J_2.a("DefaultFeatureGroupResolver", "getFeatureListResolvedByPriority: features = " + features + ", useCases = " + useCases);
            ArrayList featureTypes = new ArrayList(features.size());
            Iterator it = features.iterator();
            while (it.hasNext()) {
                featureTypes.add(((F.a_2) it.next()).a());
            }
            // A group may hold only one feature of each type.
            Iterator typeIterator = CollectionsKt.distinct(featureTypes).iterator();
            while (typeIterator.hasNext()) {
                H.b_2 featureType = (H.b_2) typeIterator.next();
                ArrayList sameType = new ArrayList();
                for (Object candidate : features) {
                    if (((F.a_2) candidate).a() == featureType) {
                        sameType.add(candidate);
                    }
                }
                // A group with two features of one type is rejected, for example two different
                // FPS_RANGE values.
                if (sameType.size() > 1) {
                    return I.c.a;
                }
            }
            K.G_2 cameraInfo = (K.G_2) this.delegate;
            G.c group = new G.c(features);
            Iterator it2 = features.iterator();
            while (it2.hasNext()) {
                F.a_2 feature = (F.a_2) it2.next();
                // Each feature first checks its own support against the config and camera info.
                // The first failure ends this leaf with I.c.a.
                if (!feature.b(config, cameraInfo)) {
                    Z3.J_2.a("CameraInfoInternal", feature + " is not supported.");
                    return I.c.a;
                }
            }
            // s4_2.a then checks the features as one combination. IllegalArgumentException or
            // Q.d_2 counts as rejection and is logged only when debug logging is enabled.
            try {
                s4_2.a(cameraInfo, config, group);
            } catch (IllegalArgumentException | Q.d_2 e) {
                String tag = Z3.J_2.j("CameraInfoInternal");
                if (Z3.J_2.h(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e);
                }
                return I.c.a;
            }
            return new I.b_2(new G.c(features));
        }
        int nextIndex = index + 1;
        // CollectionsKt.plus builds a new list, so selected stays unchanged for the exclude branch
        // tried after it.
        I.f_2 resolved = resolveFeatureGroupByPriority(config, candidates, nextIndex, CollectionsKt.plus(selected, candidates.get(index)));
        return resolved instanceof I.b_2 ? resolved : resolveFeatureGroupByPriority(config, candidates, nextIndex, selected);
    }

    /**
     * Loops until byteCount bytes have arrived or the stream ends. A short count is returned only
     * at end of stream. EndOfFileException is thrown only when the stream is already exhausted.
     * Asking for 10 with 4 left returns 4, and the next call throws. A byteCount of 0 returns 0
     * without reading.

     */
    @Override
    public int read(int byteCount, byte[] buffer) throws EndOfFileException {
        try {
            int total = 0;
            int read = 0;
            while (total < byteCount) {
                // Each call writes at offset total, so a partial read appends to the buffer
                // instead of overwriting earlier bytes.
                read = ((InputStream) this.delegate).read(buffer, total, byteCount - total);
                if (read == -1) {
                    break;
                }
                total += read;
            }
            if (total == 0 && read == -1) {
                throw new EndOfFileException();
            }
            return total;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object get() {
        // Kind 3 builds a B2.p_2 from two fields of the delegate. Every other kind expects a Q0_2
        // and builds a B2.w_2 from its seven fields. Each call returns a new object.
        switch (this.kind) {
            case 3:
                A0.d_2 holder = (A0.d_2) this.delegate;
                return new B2.p_2((B2.s_2) holder.u_3, (B2.e_2) holder.v);
            default:
                Q0_2 parts = (Q0_2) this.delegate;
                return new B2.w_2((E2.e_2) parts.t, (E2.e_2) parts.u, (E2.e_2) parts.v, (E2.e_2) parts.w, (B2.t_2) parts.x, (B2.t_2) parts.y, (B2.e_2) parts.z);
        }
    }

    @Override
    public ModelLoader build(MultiModelLoaderFactory factory) {
        // Neither branch uses the factory argument. Kind 23 wraps its F2.z_2. Any other kind needs
        // a TaggedDelegate delegate, such as the one kind 26 creates.
        switch (this.kind) {
            case 23:
                return new F2.c(1, (F2.z_2) this.delegate);
            default:
                return new G2.a_2((TaggedDelegate) this.delegate);
        }
    }

    public String getStringResource(String name, String localeTag) {
        host.LocalizationPlugin localizer = (host.LocalizationPlugin) this.delegate;
        Context context = localizer.context;
        // A locale tag creates a context on a copied configuration, so the string resolves in that
        // locale without changing the app's own configuration. A null tag uses the base context.
        if (localeTag != null) {
            Locale locale = host.LocalizationPlugin.localeFromTag(localeTag);
            Configuration configuration = new Configuration(localizer.context.getResources().getConfiguration());
            configuration.setLocale(locale);
            context = localizer.context.createConfigurationContext(configuration);
        }
        // getIdentifier returns 0 when no string resource has that name, and the method then
        // returns null.
        String packageName = localizer.context.getPackageName();
        int identifier = context.getResources().getIdentifier(name, "string", packageName);
        if (identifier != 0) {
            return context.getResources().getString(identifier);
        }
        return null;
    }

    public void removeUnlessFlagged(c0_2 entry) {
        // Flagged entries are kept. Others are removed while holding the collection's own monitor,
        // the same object that is modified.
        if (!entry.b) {
            B.B_2 owner = (B.B_2) this.delegate;
            synchronized (owner.u) {
                owner.u.remove(entry);
            }
        }
    }

    public void notifyPurchasesUpdated(v2.e_2 billingResult, List purchases) {
        CallbackDispatcher callback = new CallbackDispatcher(9);
        // The billing result and purchases are converted by k0_2 into one G5.J_2 message, which is
        // sent as a single-element list.
        G5.J_2 response = new G5.J_2(k0_2.a(billingResult), k0_2.b(purchases));
        G5.g api = (G5.g) this.delegate;
        H0_2 reply = new H0_2(1, callback);
        // The channel name is the callback API name joined with an empty suffix. The reply goes
        // through G5.f_2, which wraps H0_2 around CallbackDispatcher(9).
        String channelName = B.a_2.D("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated", "");
        new host.BasicMessageChannel(api.a, channelName, (host.MessageCodec) G5.g.b.getValue(), null).send(CollectionsKt.listOf(response), new G5.f_2(reply, channelName, 0));
    }

    @Override
    public void onFailure(Throwable error) {
        try {
            // Kinds 11 and 12 close their delegate and 14 ignores the error, while 16, 17 and 20
            // forward it. Kinds 18, 19 and the default branch forward a null success for E.n and
            // the error otherwise. Anything thrown is rethrown unchanged through sneakyThrow, so
            // checked exceptions need no declaration.
            switch (this.kind) {
                case 11:
                    ((p0_2) this.delegate).close();
                    break;
                case 12:
                    ((b0_2) this.delegate).close();
                    break;
                case 14:
                    break;
                case 16:
                    I0_2.a(error, (a0_2) this.delegate);
                    break;
                case 17:
                    I0_2.a(error, (a0_2) this.delegate);
                    break;
                case 18: {
                    a0_2 callback = (a0_2) this.delegate;
                    if (error instanceof E.n) {
                        I0_2.b(null, callback);
                    } else {
                        I0_2.a(error, callback);
                    }
                    break;
                }
                case 19: {
                    a0_2 callback = (a0_2) this.delegate;
                    if (error instanceof E.n) {
                        I0_2.b(null, callback);
                    } else {
                        I0_2.a(error, callback);
                    }
                    break;
                }
                case 20:
                    I0_2.a(error, (a0_2) this.delegate);
                    break;
                default: {
                    a0_2 callback = (a0_2) this.delegate;
                    if (error instanceof E.n) {
                        I0_2.b(null, callback);
                    } else {
                        I0_2.a(error, callback);
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void refreshIfChanged() {
        h0_2 useCase = (h0_2) this.delegate;
        // The pending value is taken and cleared in one step under useCase.s's monitor. Pending 90
        // with J() at 0 calls N(). Pending 0 with J() at 0, or no pending value, does nothing, and
        // so does a second call until a new value is stored.
        synchronized (useCase.s) {
            Integer pending = (Integer) useCase.s.getAndSet(null);
            if (pending != null) {
                if (pending.intValue() != useCase.J()) {
                    useCase.N();
                }
            }
        }
    }

    @Override
    public void onCancel() {
        ((camera.ptp.CameraSession) this.delegate).setEventSink(null);
    }

    @Override
    public boolean encode(Object data, File file, Options options) {
        // Copies the input into the file in 64 KiB chunks using a buffer borrowed from the pool.
        // It returns true only when the copy and the close both succeed. An IOException is logged
        // and gives false, and any other throwable is rethrown after cleanup. The input stream is
        // left open.
        InputStream inputStream = (InputStream) data;
        ArrayPool pool = (ArrayPool) this.delegate;
        byte[] buffer = (byte[]) pool.get(65536, byte[].class);
        boolean encoded = false;
        OutputStream outputStream = null;
        try {
            try {
                outputStream = new FileOutputStream(file);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                // Closing inside the try means a failed close counts as an encode failure. The
                // cleanup close that follows on an already closed FileOutputStream does nothing.
                outputStream.close();
                encoded = true;
            } catch (IOException e) {
                if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                    Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
                }
            }
        } catch (Throwable e) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            // The buffer goes back to the pool on the rethrow path as well as on the normal one.
            pool.put(buffer);
            throw e;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
        pool.put(buffer);
        return encoded;
    }

    @Override
    public long skip(long total) {
        try {
            InputStream inputStream = (InputStream) this.delegate;
            // Negative counts skip nothing and return 0.
            if (total < 0) {
                return 0L;
            }
            long remaining = total;
            while (remaining > 0) {
                long skipped = inputStream.skip(remaining);
                // InputStream.skip may skip fewer bytes than asked, or none. A single read() then
                // tells the end of the stream apart from a stalled skip, and a byte read counts as
                // one skipped. Asking for 10 with 4 left returns 4.
                if (skipped <= 0) {
                    if (inputStream.read() == -1) {
                        break;
                    } else {
                        skipped = 1;
                    }
                }
                remaining -= skipped;
            }
            return total - remaining;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public TaggedDelegate(Context context) {
        this.kind = 9;
        this.delegate = new D2.e_2(context, 0, false);
    }

    /**
     * Kind 26 wraps a kind-24 TaggedDelegate, which build's default branch casts back.
     */
    public TaggedDelegate(int kind) {
        this.kind = kind;
        // Kind 26 nests a fresh kind-24 instance. Any kind not listed gets an unlocked Mutex.
        switch (kind) {
            case 23:
                this.delegate = new F2.z_2(7);
                break;
            case 24:
                this.delegate = new F2.n(500L);
                break;
            case 26:
                this.delegate = new TaggedDelegate(24);
                break;
            default:
                this.delegate = MutexKt.Mutex(false);
                break;
        }
    }

    public TaggedDelegate(z6.d_2 threadFactory) {
        this.kind = 7;
        // Uses no core threads and no effective thread cap, and idle threads end after 60 seconds.
        // The SynchronousQueue hands each task straight to a thread and starts a new one when none
        // is idle.
        this.delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), threadFactory);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast always succeeds and the original throwable leaves
        // unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(t)" so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}
