/*
 * Has two modes, fixed by which constructor built it. Kind 0 starts a generation on an
 * AiScriptActivity, with a time limit derived from its recovery tracker. Kind 1 takes a
 * performance sample, but only if this task's attempt token is still the sampler's latest. target
 * and payload are cast back according to kind, so they always match the constructor that was used.
 */
package app.live;

import android.os.SystemClock;

import com.obtaza.ailive.AiScriptActivity;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long limit;
    public final Object payload;

    public BackgroundTask(AiScriptActivity aiScriptActivity, String str, long j) {
        this.kind = 0;
        this.target = aiScriptActivity;
        this.payload = str;
        this.limit = j;
    }

    public BackgroundTask(PerformanceSampler performanceSampler, long j, CollectorConfig collectorConfig) {
        this.kind = 1;
        this.target = performanceSampler;
        this.limit = j;
        this.payload = collectorConfig;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                AiScriptActivity activity = (AiScriptActivity) obj;
                String str = (String) this.payload;
                long j = this.limit;
                RecoveryTracker tracker = activity.state;
                long generation;
                // A draft with an id and a stamp, created for the same source text, caps the limit
                // with its stamp. For example, stamp 120 and limit 300 give 120.
                if (tracker.draftId != null && tracker.draftStamp != null && str != null && str.equals(tracker.draftSource)) {
                    generation = Math.min(tracker.draftStamp.longValue(), j);
                } else {
                    // Otherwise the cap is 3600 when there is no attempt, the holder's value when
                    // it is non-null, and maxSeconds in every other case. For example, a null
                    // holder, maxSeconds 900 and limit 600 give 600.
                    Entitlement attempt = tracker.attempt;
                    long ttl;
                    if (attempt == null) {
                        ttl = 3600L;
                    } else {
                        ValueBox ttlHolder = attempt.ttlHolder;
                        if (ttlHolder != null) {
                            Long value = (Long) ttlHolder.value;
                            if (value != null) {
                                ttl = value;
                            } else {
                                ttl = attempt.maxSeconds;
                            }
                        } else {
                            ttl = attempt.maxSeconds;
                        }
                    }
                    generation = Math.min(ttl, j);
                }
                activity.startGeneration(str, true, generation);
                return;
            default:
                PerformanceSampler e = (PerformanceSampler) obj;
                long j2 = this.limit;
                CollectorConfig config = (CollectorConfig) this.payload;
                // Locking the sampler keeps the token check and the timestamp update atomic with
                // other code synchronized on it. If lastAttempt has moved on since scheduling, the
                // task does nothing.
                synchronized (e) {
                    if (j2 == e.lastAttempt) {
                        long uptimeMillis = SystemClock.elapsedRealtime();
                        // sample at most once per minute
                        if (uptimeMillis - e.lastSampleTime >= 60000) {
                            // The timestamp is set before collecting, so a collection that throws
                            // still uses up the one-minute window; the Throwable itself is
                            // swallowed.
                            e.lastSampleTime = uptimeMillis;
                            try {
                                e.appendSample(e.collectSnapshot(config));
                            } catch (Throwable th) {
                            }
                        }
                    }
                }
                return;
        }
    }
}
