package app.internal;

/**
 * Binds lockWithoutOwner as a two-argument function that takes a mutex and a continuation.
 */
public final class LockWithoutOwnerFunction extends c6.f_2 implements b6.p_2 {

    public static final LockWithoutOwnerFunction INSTANCE = new LockWithoutOwnerFunction(2, CameraDebugUtils.class, "lockWithoutOwner", "lockWithoutOwner(Lkotlinx/coroutines/sync/Mutex;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 1);

    @Override
    public final Object e(Object mutexArg, Object continuation) {
        x6.a_2 mutex = (x6.a_2) mutexArg;
        N5.m_2 unit = N5.m_2.a;
        // Suspension is passed upward so the caller resumes later. Otherwise the lock was taken at
        // once and unit is returned.
        if (((x6.c) mutex).c((R5.d_2) continuation) == S5.a_2.COROUTINE_SUSPENDED) {
            return S5.a_2.COROUTINE_SUSPENDED;
        }
        return unit;
    }

    public LockWithoutOwnerFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
