package app.live;

import auth.ErrorCodes;

import org.json.JSONException;

/**
 * Loads today's live statistics (GET stats/summary?range=today) for the home tab on its executor
 * and applies the newest answer on the UI thread.
 */
public final class PollRunnable implements Runnable {
    public final LiveStatusFragment fragment;
    public final String merchantId;
    public final String token;
    public final int requestId;
    public final int kind;

    public PollRunnable(LiveStatusFragment fragment, String merchantId, String token, int requestId, int kind) {
        this.fragment = fragment;
        this.merchantId = merchantId;
        this.token = token;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void run() {
        LiveStatusFragment f = fragment;
        AccessRecord summary = null;
        boolean networkError = false;
        try {
            summary = LiveSessionApi.parseStatsSummary(f.ruleStore.sendForJson(
                    LiveSessionApi.statsSummaryRequest(f.userId, merchantId, token, "today")).toString());
        } catch (ApiErrorException e) {
            int handled = ErrorCodes.handleAuthFailure(f.requireContext(), f.storage, f.userId, e, token,
                    f::refreshData, new DeferredCallTask(f, 1));
            if (handled == 1 || handled == 3) {
                return;
            }
            networkError = e.statusCode == 0;
        } catch (JSONException | RuntimeException e) {
            networkError = false;
        }
        AccessRecord result = summary;
        boolean offline = networkError;
        f.runOnUi(() -> {
            if (requestId != f.statsRequestSeq) {
                return;
            }
            if (result == null) {
                f.statsFailed = true;
                f.statsNetworkError = offline;
            } else {
                f.statsDuration = result.durationSeconds;
                f.statsUpdatedAt = System.currentTimeMillis();
                f.statsLoaded = true;
                f.statsFailed = false;
                f.statsNetworkError = false;
            }
            f.renderUi();
        });
    }
}
