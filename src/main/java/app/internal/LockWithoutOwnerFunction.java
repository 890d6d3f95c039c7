/*
 * A Function2 function reference that locks a coroutine Mutex with a null owner. invoke hands the
 * continuation to Mutex.lock and returns either the suspension marker or Unit. The shared INSTANCE
 * names CameraDebugUtils.lockWithoutOwner as its owner and signature.
 */
package app.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlinx.coroutines.sync.Mutex;

public final class LockWithoutOwnerFunction extends FunctionReferenceImpl implements Function2 {

    public static final LockWithoutOwnerFunction INSTANCE = new LockWithoutOwnerFunction(2, CameraDebugUtils.class, "lockWithoutOwner", "lockWithoutOwner(Lkotlinx/coroutines/sync/Mutex;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 1);

    @Override
    public final Object invoke(Object mutexArg, Object continuation) {
        Mutex mutex = (Mutex) mutexArg;
        // When lock suspends, the marker must be returned unchanged so the coroutine machinery
        // resumes the caller later. Any other result means the lock was taken at once, and Unit
        // completes the call.
        if (mutex.lock(null, (Continuation) continuation) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        return Unit.INSTANCE;
    }

    public LockWithoutOwnerFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
