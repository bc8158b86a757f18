/*
 * Keeps the latest Entitlement snapshot of an attempt together with a draft id tied to that
 * attempt's key, and turns them into small integer codes and titles. onAttemptUpdated takes each
 * new snapshot: it drops a draft whose key no longer matches, clears retryPending and finished,
 * and remembers processingKey and lastTitle while the request is processing. The state, title and
 * classify methods only read this state.
 */
package app.live;

import okhttp3.MediaType;

import java.util.Objects;
import java.util.UUID;

public final class RecoveryTracker {

    public Entitlement attempt;
    public boolean retryPending;
    public boolean finished;
    public boolean awaitingStart;
    public String lastTitle;
    public String processingKey;
    public String draftId;
    public String draftSource;
    public String scriptKey;
    public String draftKey;
    public Long draftStamp;
    /** Cleared when a refresh shows the generation the user acted on was replaced or failed. */
    public boolean recovering;
    /** The id of a start that failed for another generation than the current one. */
    public String failedStartId;
    /**
     * Counted by advance and mixed into stamp, so each counted step changes the stamp even when
     * the terms stay equal.
     */
    private int progressSteps;

    /**
     * What the user last saw and acted on: the terms of the attempt and the progress steps taken
     * since; a refresh that changes it makes the pending action wait for a new click.
     */
    public final int stamp() {
        Entitlement a = attempt;
        return a == null ? progressSteps : Objects.hash(a.active, a.skipped, a.reason, a.maxSeconds,
                a.unlimited, a.trial, progressSteps);
    }

    /** The same generation moved to its next state; only a finished one changes the stamp. */
    public final void advance() {
        if (attempt != null && attempt.request != null && !"processing".equals(attempt.request.url)) {
            progressSteps++;
        }
    }

    /**
     * A null snapshot gives null, a snapshot without a request gives the empty string, and
     * otherwise the result is method/url.
     */
    public static String describeAttempt(Entitlement snapshot) {
        if (snapshot == null) return null;
        RequestBuilder r = snapshot.request;
        return r == null ? "" : (String) r.method + "/" + (String) r.url;
    }

    /**
     * The first line is the same reference; the second is start host/slot, or empty without start
     * info.
     */
    public static String describeFull(Entitlement snapshot) {
        if (snapshot == null) return null;
        CachePolicy start = snapshot.startInfo;
        RequestBuilder r = snapshot.request;
        String ref = r == null ? "" : (String) r.method + "/" + (String) r.url;
        String hint = start != null ? (String) start.host + "/" + (String) start.slot : "";
        return ref + "\n" + hint;
    }

    /**
     * Gives 3 when an unskipped attempt failed for duration_insufficient, whatever the text.
     * Otherwise blank text, null included, or text over 2000 characters gives 2, and anything else
     * gives 1.
     */
    public final int classifyInput(String text) {
        if (attempt == null || attempt.skipped || !"duration_insufficient".equals(attempt.reason)) {
            if (text == null) text = "";
            if (text.trim().isEmpty() || text.length() > 2000) return 2;
            return 1;
        }
        return 3;
    }

    /**
     * Applies only to an unskipped account_unusable attempt: 4 when the account is not activated,
     * 3 when it is expired, and 0 in every other case.
     */
    public final int classifyAccount(SubscriptionStatus account) {
        if (attempt != null && !attempt.skipped && "account_unusable".equals(attempt.reason) && account != null) {
            if (account.isNotActivated()) return 4;
            if ("expired".equals(account.state)) return 3;
        }
        return 0;
    }

    /**
     * The snapshot must be non-null. A draft is dropped when the snapshot's key (start host, else
     * request method) differs from draftKey, including null against non-null. On processing,
     * request.buffer must be non-null.
     */
    public final void onAttemptUpdated(Entitlement snapshot) {
        RequestBuilder request = snapshot.request;
        if (draftId != null) {
            CachePolicy start = snapshot.startInfo;
            String key = start != null ? (String) start.host : request == null ? null : (String) request.method;
            if (key == null ? draftKey != null : !key.equals(draftKey)) {
                clearDraft();
            }
        }
        attempt = snapshot;
        retryPending = false;
        finished = false;
        if (request != null) {
            String buf = (String) request.buffer;
            if ("processing".equals(request.url)) {
                processingKey = (String) request.method;
                if (!buf.isEmpty()) lastTitle = buf;
            }
        }
        // awaitingStart is cleared only by a processing request.
        if (request != null && !"failed".equals(request.url) && awaitingStart && "processing".equals(request.url)) {
            awaitingStart = false;
        }
    }

    public final void clearDraft() {
        draftId = null;
        draftSource = null;
        draftKey = null;
        draftStamp = null;
    }

    public final boolean hasRecoverableAttempt() {
        return attempt != null && attempt.request != null && attempt.request.isCompleted();
    }

    /**
     * True only for a completed attempt whose start slot is failed and whose start host equals
     * processingKey but matches neither the request method nor scriptKey.
     */
    public final boolean isSameFailedScript() {
        if (attempt == null || attempt.request == null) return false;
        if (!attempt.request.isCompleted()) return false;
        CachePolicy start = attempt.startInfo;
        if (start == null) return false;
        String key = (String) start.host;
        if (!"failed".equals(start.slot) || processingKey == null || !processingKey.equals(key)) return false;
        if (key.equals(attempt.request.method) || key.equals(scriptKey)) return false;
        return true;
    }

    /**
     * Keeps the id while the source is unchanged. Otherwise it makes a random one and captures
     * draftKey with the same precedence onAttemptUpdated compares against.
     */
    public final String ensureDraftId(String source) {
        if (draftId == null || draftSource == null || !draftSource.equals(source)) {
            MediaType mt = ApiClient3.JSON_TYPE;
            draftId = "ai-script-" + UUID.randomUUID();
            draftSource = source;
            draftKey = attempt == null ? null : attempt.startInfo != null ? (String) attempt.startInfo.host : attempt.request == null ? null : (String) attempt.request.method;
            draftStamp = null;
        }
        return draftId;
    }

    public final boolean isFlagged() {
        return attempt != null && attempt.active;
    }

    /**
     * Checks run in order: finished gives 4; no attempt gives 2 or 1 by retryPending; awaiting
     * start or no request gives 3; processing gives 4; completed gives 6 for the same failed
     * script, else 5; anything else gives 6.
     */
    public final int currentState() {
        if (finished) return 4;
        if (attempt == null) return retryPending ? 2 : 1;
        if (awaitingStart) return 3;
        RequestBuilder request = attempt.request;
        if (request == null) return 3;
        if ("processing".equals(request.url)) return 4;
        if (request.isCompleted()) {
            return isSameFailedScript() ? 6 : 5;
        }
        return 6;
    }

    /**
     * Prefers a failed request's non-empty buffer, then the title remembered from processing, then
     * the current buffer, or empty when there is no request.
     */
    public final String currentTitle() {
        if (attempt != null && attempt.request != null && "failed".equals(attempt.request.url) && !((String) attempt.request.buffer).isEmpty()) {
            return (String) attempt.request.buffer;
        }
        if (lastTitle != null) return lastTitle;
        return (attempt == null || attempt.request == null) ? "" : (String) attempt.request.buffer;
    }
}
