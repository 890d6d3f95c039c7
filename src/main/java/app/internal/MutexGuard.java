/*
 * A one-shot release handle for either a coroutine Mutex (kind 0) or a reference-counted
 * SharedResource (kind 1). An AtomicBoolean lets release take effect at most once per guard. The
 * first call unlocks the mutex or drops the resource's count and returns true, and every later
 * call returns false. isReleased reports that flag.
 */
package app.internal;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.sync.Mutex;

public final class MutexGuard {

    public final Object target;

    public final AtomicBoolean released;

    public final int kind;

    public MutexGuard(SharedResource target) {
        this.kind = 1;
        this.target = target;
        this.released = new AtomicBoolean(false);
    }

    public final boolean isReleased() {
        switch (this.kind) {
            case 0:
                return this.released.get();
            default:
                return this.released.get();
        }
    }

    public final boolean release() {
        boolean result;
        switch (this.kind) {
            case 0:
                // compareAndSet lets only one of several racing callers through, so a single guard
                // never unlocks its mutex twice.
                if (!this.released.compareAndSet(false, true)) {
                    return false;
                }
                ((Mutex) this.target).unlock(null);
                return true;
            default:
                if (this.released.compareAndSet(false, true)) {
                    SharedResource resource = (SharedResource) this.target;
                    // The decrement and the zero check share the resource's lock so two releasing
                    // guards cannot both see zero. With refCount 2 and two guards released, the
                    // first leaves 1 and the second leaves 0 and launches ReleaseBlock. A resource
                    // already marked closed launches nothing.
                    synchronized (resource.lock) {
                        int count = resource.refCount - 1;
                        resource.refCount = count;
                        // The last holder schedules the release unless already closed.
                        if (count == 0 && !resource.closed) {
                            resource.job = BuildersKt.launch(resource.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReleaseBlock(resource, null));
                        }
                    }
                    result = true;
                } else {
                    result = false;
                }
                return result;
        }
    }

    public MutexGuard(Mutex mutex) {
        this.target = mutex;
        this.released = new AtomicBoolean(false);
        this.kind = 0;
    }
}
