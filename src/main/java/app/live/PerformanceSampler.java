package app.live;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Throttled performance samples (BackgroundTask kind 1): only the task of the latest attempt
 * samples, at most once a minute, and each sample is a snapshot of the process's memory and
 * threads.
 */
public final class PerformanceSampler {
    public long lastAttempt;
    public long lastSampleTime;
    public final ArrayList<JSONObject> samples = new ArrayList<>();

    public JSONObject collectSnapshot(CollectorConfig config) throws JSONException {
        Runtime runtime = Runtime.getRuntime();
        return new JSONObject()
                .put("elapsedMs", SystemClock.elapsedRealtime())
                .put("heapUsedBytes", runtime.totalMemory() - runtime.freeMemory())
                .put("heapMaxBytes", runtime.maxMemory())
                .put("threads", Thread.activeCount());
    }

    public void appendSample(JSONObject sample) {
        samples.add(sample);
    }
}
