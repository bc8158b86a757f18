/*
 * Runs one assistant request at a time as process-wide static state, publishing each change as an
 * immutable TaskSnapshot. startRequest validates input, claims the slot under lock with a new
 * revision and hands the work to a single background thread. runRequest performs the call and
 * reports through updateState, which discards reports whose revision is no longer current. Each
 * change is posted to the main thread together with a copy of the listener list, and statuses 2, 3
 * and 4 count as pending and block new starts.
 */
package app.live;

import okhttp3.OkHttpClient;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AssistantRepository {
    /**
     * Guards current, revision, listeners and the lazy creation of executor and client; listener
     * callbacks and posting happen outside it.
     */
    public static final Object lock = new Object();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Registered VoiceSelectionCallback instances; addListener refuses duplicates.
     */
    public static final ArrayList listeners = new ArrayList();

    public static ExecutorService executor;

    public static ApiClient3 apiClient;
    public static OkHttpClient client;

    /**
     * Starts idle with status 1, empty strings, no credentials and revision 0.
     */
    public static TaskSnapshot current = new TaskSnapshot(1, "", "", "", "", "", "", "", null, null, 0L);
    /**
     * Incremented under lock for each accepted start, so every started run has a distinct
     * revision.
     */
    public static long revision;

    public static void addListener(VoiceSelectionCallback voiceSelectionCallback) {
        if (voiceSelectionCallback == null) {
            return;
        }
        Object object = lock;
        TaskSnapshot taskSnapshot;
        ArrayList arrayList2 = listeners;
        synchronized (object) {
            if (!arrayList2.contains(voiceSelectionCallback)) {
                arrayList2.add(voiceSelectionCallback);
            }
            taskSnapshot = current;
        }
        // The new listener receives the current snapshot at once, on the caller's thread and
        // outside the lock.
        voiceSelectionCallback.handleResult(taskSnapshot);
    }

    public static String errorOrDefault(String string) {
        if (string != null) {
            if (!string.trim().isEmpty()) return string.trim();
        }
        return "未知错误";
    }

    public static boolean isCurrentRequest(String value, String query, String mode) {
        boolean isCurrent;
        Object object = lock;
        synchronized (object) {
            TaskSnapshot taskSnapshot = current;
            int status = taskSnapshot.status;
            // True only while a request is pending and the snapshot matches through
            // TaskSnapshot.matches, which rejects blank arguments.
            boolean pending = status == 2 || status == 3 || status == 4;
            isCurrent = pending && taskSnapshot.matches(value, query, mode);
        }
        return isCurrent;
    }

    public static void notifyListeners() {
        Object object = lock;
        TaskSnapshot taskSnapshot;
        ArrayList arrayList;
        synchronized (object) {
            taskSnapshot = current;
            // Copied under the lock so later registrations do not affect this delivery.
            arrayList = new ArrayList(listeners);
        }
        Handler handler = mainHandler;
        ActionRunnable4 runnable = new ActionRunnable4(arrayList, 15, taskSnapshot);
        handler.post(runnable);
    }

    public static void runRequest(ApiClient3 api, TaskSnapshot taskSnapshot, String script, String message) {
        try {
            LiveSlot content = api.send(taskSnapshot.label, taskSnapshot.query, taskSnapshot.voice, script);
            // Missing credentials become empty strings, and only the layout value dual sets the
            // dual flag.
            boolean dual = "dual".equals(content.layout);
            Credential hostCredential = content.primaryCredential;
            String hostValue = hostCredential == null ? "" : hostCredential.value;
            Credential assistantCredential = content.secondaryCredential;
            String assistantValue = assistantCredential == null ? "" : assistantCredential.value;
            Credential result = new Credential(2, hostValue, assistantValue, dual);
            // Status 5 when the returned credentials still match the request, 6 otherwise.
            if (result.sameAs(taskSnapshot.request)) {
                AssistantRepository.updateState(taskSnapshot, 5, "", result);
                return;
            }
            AssistantRepository.updateState(taskSnapshot, 6, message, result);
        }
        catch (ApiException2 | RuntimeException e) {
            // Any API or runtime failure returns to idle status 1 with no result.
            AssistantRepository.updateState(taskSnapshot, 1, message, null);
        }
    }

    public static String trimOrEmpty(String string) {
        if (string == null) {
            return "";
        }
        return string.trim();
    }

    public static void updateState(TaskSnapshot taskSnapshot, int n2, String message, Credential result) {
        Object object = lock;
        synchronized (object) {
            long currentRevision = current.revision;
            long snapshotRevision = taskSnapshot.revision;
            // Reports from an older run are dropped; the new snapshot keeps the same revision, so
            // one run may report more than once.
            if (currentRevision != snapshotRevision) return;
            TaskSnapshot taskSnapshot2 = new TaskSnapshot(n2, taskSnapshot.label, taskSnapshot.query, taskSnapshot.voice, taskSnapshot.style, taskSnapshot.language, taskSnapshot.mode, message, taskSnapshot.request, result, snapshotRevision);
            current = taskSnapshot2;
        }
        AssistantRepository.notifyListeners();
    }

    public static boolean startRequest(String label, String query, String mode, String voice, String style, String language, Credential credential) {
        ExecutorService executorService;
        ApiClient3 apiClient3Ref;
        TaskSnapshot taskSnapshot;
        Object object;
        label = AssistantRepository.trimOrEmpty(label);
        query = AssistantRepository.trimOrEmpty(query);
        mode = AssistantRepository.trimOrEmpty(mode);
        voice = AssistantRepository.trimOrEmpty(voice);
        style = style.trim();
        // All five text arguments must be non-empty after trimming and the credential usable, or
        // false is returned with nothing changed.
        if (label.isEmpty()) return false;
        if (query.isEmpty()) return false;
        if (mode.isEmpty()) return false;
        if (voice.isEmpty()) return false;
        if (style.isEmpty()) return false;
        if (!credential.isUsable()) return false;
        object = lock;
        synchronized (object) {
            int status = current.status;
            boolean pending = status == 2 || status == 3 || status == 4;
            // A second start during statuses 2 to 4 returns false.
            if (pending) {
                return false;
            }
            // Created on the first accepted start and reused afterwards.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            if (apiClient == null) {
                client = HttpClientFactory.defaultClient;
                apiClient = new ApiClient3(client);
            }
            executorService = executor;
            apiClient3Ref = apiClient;
            // The assistant style uses the credential's scope, any other style its value.
            String credentialValue = "assistant".equals(style) ? credential.scope : credential.value;
            // For example, the first accepted start gets revision 1; once a later start takes
            // revision 2, any late report from the first run fails the check in updateState.
            taskSnapshot = new TaskSnapshot(2, label, query, voice, style, credentialValue, language, "", credential, null, ++revision);
            current = taskSnapshot;
        }
        // Listeners learn of status 2 before the work is queued.
        AssistantRepository.notifyListeners();
        SettlementTask settlementTask = new SettlementTask(apiClient3Ref, label, query, voice, mode, credential, taskSnapshot, 1);
        executorService.execute(settlementTask);
        return true;
    }
}
