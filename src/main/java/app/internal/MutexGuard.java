package app.internal;

/**
 * A single-use guard: the released flag makes only the first release call take effect.
 */
public final class MutexGuard {

    public final Object target;

    public final n6.a_2 released;

    public final int kind;

    public MutexGuard(SharedResource target) {
        this.kind = 1;
        this.target = target;
        this.released = new n6.a_2(false);
    }

    public final boolean isReleased() {
        switch (this.kind) {
            case 0:
                return this.released.b();
            default:
                return this.released.b();
        }
    }

    public final boolean release() {
        boolean result;
        switch (this.kind) {
            case 0:
                if (!this.released.a()) {
                    return false;
                }
                x6.d_2.a((x6.a_2) this.target);
                return true;
            default:
                // Only the call that flips the flag decrements the count, so a repeated release
                // cannot push refCount down twice.
                if (this.released.a()) {
                    SharedResource resource = (SharedResource) this.target;
                    synchronized (resource.lock) {
                        int count = resource.refCount - 1;
                        resource.refCount = count;
                        // The last holder schedules the release unless already closed.
                        if (count == 0 && !resource.closed) {
                            resource.job = o6.C_2.s((o6.z_2) resource.scope, null, new ReleaseBlock(resource, null), 3);
                        }
                    }
                    result = true;
                } else {
                    result = false;
                }
                return result;
        }
    }

    public MutexGuard(x6.a_2 mutex) {
        this.target = mutex;
        this.released = new n6.a_2(false);
        this.kind = 0;
    }
}
