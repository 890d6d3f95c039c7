/*
 * Runs an import (kind 0) or a delete (any other kind) over a list with CameraSession, and posts
 * the result to the callback through mainHandler.
 */
package camera.ptp;


import kotlin.ResultKt;

import java.util.List;
import java.util.Map;

import app.messaging.ChannelResult;
import kotlin.Result.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ListLoadTask implements Runnable {
    public final int kind;
    public final CameraSession session;
    /**
     * The list passed unchanged to importFiles or deleteObjects.
     */
    public final List items;
    public final ChannelResult callback;

    public ListLoadTask(CameraSession cameraSession, List list, ChannelResult resultCallback, int i) {
        this.kind = i;
        this.session = cameraSession;
        this.items = list;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CameraSession cameraSession = this.session;
                List list = this.items;
                Object importFiles;
                try {
                    importFiles = cameraSession.importFiles(list);
                } catch (Throwable th) {
                    importFiles = ResultKt.createFailure(th);
                }
                // A failed import becomes an empty map, so the callback always receives success,
                // never an error, and cannot tell a failure from nothing imported.
                Map map = (Map) (importFiles instanceof Failure ? MapsKt.emptyMap() : importFiles);
                // Kind 29 selects CallbackNotifyTask's catching branch, the same branch as kind 1
                // below.
                cameraSession.mainHandler.post(new CallbackNotifyTask(this.callback, map, 29));
                return;
            }
            default: {
                CameraSession cameraSession = this.session;
                List list = this.items;
                Object deleteObjects;
                try {
                    deleteObjects = cameraSession.deleteObjects(list);
                } catch (Throwable th) {
                    deleteObjects = ResultKt.createFailure(th);
                }
                // Likewise, a failed delete reports an empty list, which looks the same as
                // deleting nothing.
                List deleted = (List) (deleteObjects instanceof Failure ? CollectionsKt.emptyList() : deleteObjects);
                cameraSession.mainHandler.post(new CallbackNotifyTask(this.callback, deleted, 1));
                return;
            }
        }
    }
}
