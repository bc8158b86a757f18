/*
 * Loads either a quota summary (kind 0) or a voice profile list (any other kind) for the owning
 * fragment's user. The result is posted back through runOnUi as a UiUpdateTask2. requestId travels
 * along so that the receiving side can drop answers to requests that have since been replaced.
 */
package app.live;

import auth.ErrorCodes;

public final class BackgroundLoadTask implements Runnable {
    public final int kind; public final String first, second; public final MessageText extra; public final int requestId; public final LiveStatusFragment owner;

    public BackgroundLoadTask(LiveStatusFragment owner, String first, String second, int reqId, MessageText cacheKey, int kind) {
        this.kind = kind; this.owner = owner; this.first = first; this.second = second;
        this.requestId = reqId; this.extra = cacheKey;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                LiveStatusFragment a = owner;
                String accountHash = first, fingerprint = second;
                FileCacheEntry f = null; boolean e = false;
                // Any exception leaves the result null. e records only whether the failure was a
                // permission denial, so every other error reaches the UI as a plain failed load.
                try { f = a.noticeStore.fetchQuotaSummary(a.userId, accountHash, fingerprint); } catch (Exception ex) { e = ErrorCodes.isPermissionDenied(ex); }
                a.runOnUi(new UiUpdateTask2(a, requestId, f, e, extra, 1));
                break;
            }
            default: {
                LiveStatusFragment a = owner;
                String accountHash = first, fingerprint = second;
                ChannelSessionData l = null; boolean e = false;
                try { l = a.profileCache.listProfiles(a.userId, accountHash, fingerprint); } catch (Exception ex) { e = ErrorCodes.isPermissionDenied(ex); }
                a.runOnUi(new UiUpdateTask2(a, requestId, l, e, extra, 0));
                break;
            }
        }
    }
}
