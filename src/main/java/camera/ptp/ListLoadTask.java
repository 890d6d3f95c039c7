package camera.ptp;

import relay.MapPost;

import support.ErrorLogger;

import java.util.List;
import java.util.Map;

import channel.ResultCallback;
import core.ResultChecker;
import collections.EmptyList;
import collections.EmptyMap;

/**
 * Kind 0 imports the given items, and any other kind deletes them. Each result is posted to the
 * callback through mainHandler.
 */
public final class ListLoadTask implements Runnable {
    public final int kind;
    public final CameraSession session;
    public final List items;
    public final ResultCallback callback;

    public ListLoadTask(CameraSession cameraSession, List list, ResultCallback resultCallback, int i) {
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
                    importFiles = ErrorLogger.logError(th);
                }
                // A failed import becomes an empty map, so the callback cannot tell a failure from
                // an import of nothing.
                Map map = (Map) (ResultChecker.exceptionOrNull(importFiles) != null ? EmptyMap.value : importFiles);
                cameraSession.mainHandler.post(new MapPost(29, this.callback, map));
                return;
            }
            default: {
                CameraSession cameraSession = this.session;
                List list = this.items;
                Object deleteObjects;
                try {
                    deleteObjects = cameraSession.deleteObjects(list);
                } catch (Throwable th) {
                    deleteObjects = ErrorLogger.logError(th);
                }
                // Likewise, a failed delete is reported as an empty list.
                List deleted = (List) (ResultChecker.exceptionOrNull(deleteObjects) != null ? EmptyList.value : deleteObjects);
                cameraSession.mainHandler.post(new ResultPost(this.callback, deleted, 1));
                return;
            }
        }
    }
}
