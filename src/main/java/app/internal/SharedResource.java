package app.internal;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/**
 * A resource shared by refCount holders, each holding a MutexGuard. When the last one releases,
 * job runs a ReleaseBlock in scope that closes the resource. The fields are guarded by lock.
 */
public final class SharedResource {

    public final Object lock = new Object();

    public final CoroutineScope scope;

    public final AutoCloseable resource;

    public int refCount;

    public boolean closed;

    public Job job;

    public SharedResource(CoroutineScope scope, AutoCloseable resource) {
        this.scope = scope;
        this.resource = resource;
    }
}
