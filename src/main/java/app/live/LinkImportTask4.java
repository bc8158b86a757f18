package app.live;

import auth.ErrorCodes;

import com.obtaza.ailive.LinkImportProgressActivity;

/**
 * Background request of the link-import progress screen. Mode 1 is the 3 s status poll; mode 0
 * asks the backend to finish the import with the goods read so far (the quick-sync dialog).
 * Results go back through LinkImportRunnable, failures through LinkImportResultTask2, both tagged
 * with the generation the request started with.
 */
public final class LinkImportTask4 implements Runnable {
    public final LinkImportProgressActivity activity;
    public final String merchantId;
    public final int generation;
    public final int mode;

    public LinkImportTask4(LinkImportProgressActivity activity, String merchantId, int generation, int mode) {
        this.activity = activity;
        this.merchantId = merchantId;
        this.generation = generation;
        this.mode = mode;
    }

    @Override
    public final void run() {
        LinkImportProgressActivity activity = this.activity;
        String token = activity.store.getToken();
        try {
            SyncSnapshot snapshot = this.mode == 1
                    ? activity.loader.fetchResult(activity.backendUrl, this.merchantId, token, activity.importId)
                    : activity.loader.updateImport(activity.backendUrl, this.merchantId, token, activity.importId, "finish", "{}");
            activity.runOnUiThread(new LinkImportRunnable(activity, this.generation, snapshot, this.mode));
        } catch (ApiException2 e) {
            int action = ErrorCodes.handleAuthFailure(activity, activity.store, activity.backendUrl, e, token, null,
                    new LinkImportTask3(activity, 5));
            activity.runOnUiThread(new LinkImportResultTask2(activity, this.generation, action, e, this.mode == 1 ? 0 : 2));
        }
    }
}
