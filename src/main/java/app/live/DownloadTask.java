package app.live;

import android.util.Log;

/**
 * Downloads one gapless item on the download lane. The file is kept only if the item is still
 * the one being fetched under the same authorization revision; otherwise it is deleted.
 */
public final class DownloadTask implements Runnable {
    public final LegacyGaplessEngine engine;
    public final LiveSlot2 request;
    public final CancelableHolder handle;
    public final GaplessTrack item;
    public final long revision;

    public DownloadTask(LegacyGaplessEngine engine, LiveSlot2 request, CancelableHolder handle, GaplessTrack item, long revision) {
        this.engine = engine;
        this.request = request;
        this.handle = handle;
        this.item = item;
        this.revision = revision;
    }

    @Override
    public final void run() {
        FileCacheEntry entry = null;
        ServiceException error = null;
        try {
            LiveSessionClient client = engine.listener;
            if (client == null) {
                throw new ServiceException("private_audio", "No session client.", "", true, "private_audio_no_client", true);
            }
            entry = client.downloadPrivateAudio(request, engine.source, handle);
        } catch (ServiceException e) {
            error = e;
        }
        synchronized (engine) {
            if (engine.downloadHandle == handle) {
                engine.downloadHandle = null;
            }
            boolean current = !engine.released && !handle.released && engine.fetchingItem == item && item.authRevision == revision;
            if (!current) {
                if (entry != null) entry.deleteFile();
                return;
            }
            engine.fetchingItem = null;
            if (entry != null) {
                item.cacheEntry = entry;
                item.phase = 3;
            } else if (error != null && error.silent) {
                // A transient failure puts the item back in the queue to be fetched again.
                item.phase = 1;
                engine.queue.add(item);
                engine.sortQueue();
                Log.w("LegacyGaplessPlaybackEngine", "Download failed, requeued: " + item.token);
            } else {
                engine.abortItem(item, error == null ? "download_failed" : error.action);
            }
            engine.schedulePlayback();
        }
    }
}
