package app.live;

import auth.ErrorCodes;

/**
 * Loads the merchant's live slots for the home tab on its executor and applies them on the UI
 * thread: the newest request only, cached under "live-slots.list.v1". A lost login is handed to
 * the shared auth handling, which retries the load or closes the screen.
 */
public final class SlotsLoadTask implements Runnable {
    public final LiveStatusFragment fragment;
    public final String merchantId;
    public final String token;
    public final int requestId;
    public final MessageText cacheKey;

    public SlotsLoadTask(LiveStatusFragment fragment, String merchantId, String token, int requestId, MessageText cacheKey) {
        this.fragment = fragment;
        this.merchantId = merchantId;
        this.token = token;
        this.requestId = requestId;
        this.cacheKey = cacheKey;
    }

    @Override
    public void run() {
        LiveStatusFragment f = fragment;
        DecodedSlotsPayload payload = null;
        boolean networkError = false;
        try {
            payload = f.roomParser.fetchSlots(f.userId, merchantId, token);
        } catch (ApiException2 e) {
            int handled = ErrorCodes.handleAuthFailure(f.requireContext(), f.storage, f.userId, e, token,
                    new DeferredCallTask(f, 0), new DeferredCallTask(f, 1));
            if (handled == 1 || handled == 3) {
                return;
            }
            networkError = "NETWORK_ERROR".equals(e.code);
        } catch (RuntimeException e) {
            networkError = true;
        }
        DecodedSlotsPayload result = payload;
        boolean offline = networkError;
        f.runOnUi(() -> {
            if (requestId != f.slotsRequestSeq) {
                return;
            }
            if (result == null) {
                f.slotsFailed = true;
                f.slotsNetworkError = offline;
            } else {
                f.slotsJson = result.json;
                f.slots = new java.util.ArrayList<>((java.util.List) result.slots);
                f.currentSlot = (CandidateStatus) result.current;
                f.slotsLoaded = true;
                f.slotsFailed = false;
                f.slotsNetworkError = false;
                if (f.cacheStore != null && cacheKey != null) {
                    f.cacheStore.putCache(cacheKey, "live-slots.list.v1", result.json);
                }
            }
            f.renderUi();
        });
    }
}
