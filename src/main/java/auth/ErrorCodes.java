/*
 * Turns failed backend calls into retry decisions and recovers expired sessions through a device
 * resume. The extractor methods pull a status, a code and a reason out of the various exception
 * types. classifyFailure maps these to a decision kind, and resolveFailureState and
 * handleAuthFailure refine that kind by comparing the shared bound and active identity hashes,
 * which are guarded by lock. handleAuthFailure must run off the main thread; when a plain 401
 * remains it calls resumeOrWait, which lets one caller perform the resume while the others wait
 * for its result. Retries and follow-up UI work are handed to the main looper through runOnMain.
 */
package auth;

import app.live.HttpClientFactory;
import app.live.ApiErrorException;
import app.live.ApiException;
import app.live.ApiException2;
import app.live.ApiException3;
import app.live.ApiException4;
import app.live.ApiException5;
import app.live.ApiException6;
import app.live.AuthApiClient;
import app.live.CallbackAdapter;
import app.live.CommercialCredentialStore;
import app.live.DeferredTask;
import app.live.DeferredUpdate;
import app.live.DistributorInfo;
import app.live.PlaybackAttemptLedger;
import app.live.RetryDecision;
import app.live.ServiceException;
import app.live.SyncHandle;
import app.live.TimedLabel;
import app.live.VoiceServiceException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obtaza.ailive.LoginActivity;

import app.dispatch.DispatchRunnable;
import okhttp3.OkHttpClient;
import app.util.ChannelStore;
import app.livecollector.CollectorHandler;
import app.common.ItemFactory;
import app.sheet.TaskRunnable;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ErrorCodes {
    /**
     * Guards boundIdentityHash, activeIdentityHash, lastResolveTime and inFlightCall; every write
     * to them in this class happens inside a block synchronized on it.
     */
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ItemFactory threadGuard = new ItemFactory(4);
    public static final ThreadLocal sessionTag = new ThreadLocal<>();
    public static final WallClock clock = new WallClock();
    public static final ItemFactory deviceResumeGuard = new ItemFactory(5);
    /**
     * The resume currently running, or null. The leader in resumeOrWait sets it and clears it in
     * its finally block, but only while it still holds that same handle.
     */
    public static SyncHandle inFlightCall = null;
    /**
     * Hash of the identity a caller held when a resume succeeded, paired with activeIdentityHash,
     * the hash of the identity it resumed into; an empty string means no pairing is recorded.
     */
    public static String boundIdentityHash = "";
    public static String activeIdentityHash = "";
    /**
     * Wall-clock millis of the latest successful resolve; resolveFailureState measures its
     * two-minute window from this value.
     */
    public static long lastResolveTime = 0L;

    /**
     * Reads the tag set on the current thread, which is null if none was set, and wraps it in a
     * new object on each call.
     */
    public static TaskRunnable currentSession() {
        String tag = (String) sessionTag.get();
        return new TaskRunnable(5, tag);
    }

    /**
     * Clears both hashes only when the given hash equals the active one, so a caller holding an
     * older hash leaves a newer pairing in place; a null or empty hash never matches.
     */
    public static void clearActiveIdentity(String hashToClear) {
        synchronized (lock) {
            if (hashToClear != null && !hashToClear.isEmpty() && hashToClear.equals(activeIdentityHash)) {
                boundIdentityHash = "";
                activeIdentityHash = "";
            }
        }
    }

    /**
     * Kind 1 means transient and retryable, kind 2 means a plain 401 that a device resume may
     * recover, and kind 3 means the session is lost for good, carrying a user-facing reason.
     */
    public static RetryDecision classifyFailure(
            int httpStatus, String errorCode, String errorMessage,
            boolean isDeviceResumeContext, boolean networkFailure) {
        // A status of 0 or less is treated as a transport failure, the same as an explicit network
        // failure.
        if (networkFailure || httpStatus <= 0) {
            return new RetryDecision("网络不稳定，正在重试…", 1);
        }
        switch (httpStatus) {
            case 401:
                // In the 401 branch both the code and the message are null-safe and trimmed, and
                // comparisons ignore case. For example, code " session_revoked " with message
                // "password_changed" yields kind 3 with the password message.
                String safeErrorCode = errorCode == null ? "" : errorCode.trim();
                String safeErrMsg = errorMessage == null ? "" : errorMessage.trim();
                if ("SESSION_REVOKED".equalsIgnoreCase(safeErrorCode)) {
                    String reason;
                    if ("password_changed".equalsIgnoreCase(safeErrMsg)) {
                        reason = "密码已修改，请重新登录";
                    } else if ("admin_password_reset".equalsIgnoreCase(safeErrMsg)) {
                        reason = "管理员已重置密码，请重新登录";
                    } else if ("user_disabled".equalsIgnoreCase(safeErrMsg)) {
                        reason = "账号已停用，请联系对接商务";
                    } else if ("merchant_suspended".equalsIgnoreCase(safeErrMsg)
                            || "tenant_suspended".equalsIgnoreCase(safeErrMsg)) {
                        reason = "商户已停用，请联系对接商务";
                    } else if ("device_kicked".equalsIgnoreCase(safeErrMsg)) {
                        reason = "该设备已被移除，请重新登录";
                    } else if ("account_deregistered".equalsIgnoreCase(safeErrMsg)) {
                        reason = "这个账号已经注销了。还想用的话，重新注册一个。";
                    } else {
                        reason = "登录已失效，请重新登录";
                    }
                    return new RetryDecision(reason, 3);
                }
                // When the server says resume is unavailable, or the call itself was a resume,
                // another resume cannot help, so the result is final.
                if ("DEVICE_RESUME_UNAVAILABLE".equalsIgnoreCase(safeErrorCode)) {
                    return new RetryDecision("登录已失效，请重新登录", 3);
                }
                if (isDeviceResumeContext) {
                    return new RetryDecision("登录已失效，请重新登录", 3);
                }
                // Any other 401 gets kind 2 with an empty reason, which lets callers attempt a
                // device resume.
                return new RetryDecision("", 2);
            case 403:
                // In this branch only the code is trimmed. The message and the MERCHANT_SUSPENDED
                // code are compared as given, so " user_disabled" with a leading space falls
                // through to the generic kind 1.
                String code403 = errorCode == null ? "" : errorCode.trim();
                // The structured code takes priority over the reason text
                if ("DISTRIBUTOR_ADMIN_REQUIRED".equalsIgnoreCase(code403)) {
                    return new RetryDecision("", 1);
                }
                if ("user_disabled".equalsIgnoreCase(errorMessage)) {
                    return new RetryDecision("账号已停用，请联系对接商务", 3);
                }
                if ("MERCHANT_SUSPENDED".equalsIgnoreCase(errorCode)
                        || "merchant_suspended".equalsIgnoreCase(errorMessage)
                        || "tenant_suspended".equalsIgnoreCase(errorMessage)) {
                    return new RetryDecision("商户已停用，请联系对接商务", 3);
                }
                return new RetryDecision("操作受限，请稍后重试。", 1);
            // Every other status, such as 404 or 500, is a generic retryable kind 1.
            default:
                return new RetryDecision("服务暂时不可用，请稍后重试。", 1);
        }
    }

    /**
     * Only reshapes a kind 2 result. If the caller's identity hashes to the active identity and
     * the last resolve was at most 120000 ms ago, another resume is pointless: a 401 thirty
     * seconds after resuming gives kind 3. If the resolve is older, the pairing is cleared and
     * kind 2 returned, so a fresh resume can run.
     */
    public static RetryDecision resolveFailureState(
            int httpStatus, String errorCode, String errorMessage,
            String contextIdentity, boolean isDeviceResumeContext, boolean networkFailure) {
        RetryDecision failureClass = classifyFailure(
                httpStatus, errorCode, errorMessage, isDeviceResumeContext, networkFailure);
        if (failureClass.kind != 2) {
            return failureClass;
        }
        String expectedHash = hashIdentity(contextIdentity);
        synchronized (lock) {
            if (!expectedHash.isEmpty() && expectedHash.equals(activeIdentityHash)) {
                long elapsed = System.currentTimeMillis() - lastResolveTime;
                if (elapsed <= 120000L) {
                    return new RetryDecision("登录已失效，请重新登录", 3);
                }
                boundIdentityHash = "";
                activeIdentityHash = "";
                return failureClass;
            }
        }
        return failureClass;
    }

    /**
     * Clears the session first, then persists an auth_locked flag, then opens the login screen in
     * a fresh task. With a null context only the session is cleared.
     */
    public static void forceLoginRedirect(Context context, CommercialCredentialStore session,
            String preferredBackendUrl, String loginNoticeText) {
        if (session != null) {
            session.clearSession();
        }
        if (context == null) return;
        // The flag write is best effort. Any exception, including the one thrown for missing
        // preferences, is swallowed so that the redirect still starts.
        try {
            SharedPreferences recoveryPrefs = context.getApplicationContext()
                    .getSharedPreferences("reference_script_recovery_store", Context.MODE_PRIVATE);
            new PlaybackAttemptLedger(9);
            if (recoveryPrefs == null) {
                throw new IllegalArgumentException("Recovery persistence is required.");
            }
            recoveryPrefs.edit().putBoolean("auth_locked", true).apply();
        } catch (Exception ignored) {
        }
        // Returns without launching when the context is already the login screen, so the screen
        // does not start on top of itself.
        if (context instanceof LoginActivity) return;
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the existing
        // back stack. The backend URL and reason extras are added only when they are non-empty.
        Intent intent = new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("com.obtaza.ailive.extra.FORCE_LOGIN_FORM", true);
        if (preferredBackendUrl != null && !preferredBackendUrl.isEmpty()) {
            intent.putExtra("com.obtaza.ailive.extra.BACKEND_URL", preferredBackendUrl);
        }
        if (loginNoticeText != null && !loginNoticeText.isEmpty()) {
            intent.putExtra("com.obtaza.ailive.extra.LOGIN_REASON_TEXT", loginNoticeText);
        }
        context.startActivity(intent);
    }

    /**
     * Tests the types in a fixed order, and the first match wins; unknown types give "". A matched
     * field may be null, which classifyFailure and isPermissionDenied both tolerate.
     */
    public static String errorCodeOf(Exception e) {
        if (e instanceof ServiceException) return ((ServiceException) e).extra;
        if (e instanceof VoiceServiceException) return ((VoiceServiceException) e).errorCode;
        if (e instanceof ApiException) return ((ApiException) e).detail;
        if (e instanceof ApiException5) return ((ApiException5) e).detail;
        if (e instanceof ApiException2) return ((ApiException2) e).code;
        if (e instanceof ApiException3) return ((ApiException3) e).domain;
        if (e instanceof ApiException4) return ((ApiException4) e).code;
        if (e instanceof ApiErrorException) return ((ApiErrorException) e).errorCode;
        if (e instanceof ApiException6) return ((ApiException6) e).errorCode;
        return "";
    }

    /**
     * The reason is read from the JSON payload and trimmed, and a null reason is mapped to "".
     * Types without a case here, ApiException5 among them, yield "".
     */
    public static String errorMessageOf(Exception e) {
        if (e instanceof ServiceException) {
            return ((ServiceException) e).payload.optString("reason", "").trim();
        }
        if (e instanceof VoiceServiceException) return ((VoiceServiceException) e).detail;
        if (e instanceof ApiException) return ((ApiException) e).hint;
        if (e instanceof ApiException3) return ((ApiException3) e).reason;
        if (e instanceof ApiException2) {
            String msg = ((ApiException2) e).reason;
            return msg == null ? "" : msg;
        }
        if (e instanceof ApiException4) return ((ApiException4) e).reason;
        if (e instanceof ApiErrorException) return ((ApiErrorException) e).errorDetail;
        if (e instanceof ApiException6) return ((ApiException6) e).detail;
        return "";
    }

    /**
     * Returns 0 for unrecognised exception types, and callers treat 0 the same as a network
     * failure.
     */
    public static int httpStatusOf(Exception e) {
        if (e instanceof ServiceException) return ((ServiceException) e).errorCode;
        if (e instanceof VoiceServiceException) return ((VoiceServiceException) e).code;
        if (e instanceof ApiException) return ((ApiException) e).code;
        if (e instanceof ApiException5) return ((ApiException5) e).code;
        if (e instanceof ApiException2) return ((ApiException2) e).status;
        if (e instanceof ApiException3) return ((ApiException3) e).code;
        if (e instanceof ApiException4) return ((ApiException4) e).status;
        if (e instanceof ApiErrorException) return ((ApiErrorException) e).statusCode;
        if (e instanceof ApiException6) return ((ApiException6) e).statusCode;
        return 0;
    }

    /**
     * Looks only at the exception and its immediate cause, so an IOException nested two levels
     * deep is not detected.
     */
    public static boolean isNetworkFailure(Exception e) {
        if (e == null) return false;
        if (e instanceof IOException) return true;
        Throwable cause = e.getCause();
        return cause instanceof IOException;
    }

    /**
     * Example: status 403 with code "merchant_blocked" normalises to "MERCHANT_BLOCKED" and
     * returns true. Status 500, an empty code, or any network failure returns false.
     */
    public static boolean isPermissionDenied(Exception e) {
        if (isNetworkFailure(e)) return false;
        int httpStatus = httpStatusOf(e);
        String errorCode = errorCodeOf(e);
        if (httpStatus != 403 && httpStatus != 404) return false;
        String normalizedCode = errorCode == null ? "" : errorCode.trim().toUpperCase(Locale.US);
        return !normalizedCode.isEmpty() && (normalizedCode.startsWith("MERCHANT_")
                || "RESOURCE_NOT_FOUND".equals(normalizedCode)
                || "FORBIDDEN".equals(normalizedCode)
                || "PERMISSION_DENIED".equals(normalizedCode));
    }

    /**
     * Returns 1 when a retry was posted, 2 when it would retry but retryAction is null, 3 when
     * handling was handed to the main thread, and 4 when it gives up.
     */
    public static int handleAuthFailure(
            Context context, CommercialCredentialStore session, String baseUrl,
            Exception exception, String expectedHash, Runnable retryAction,
            Runnable alternateAction) {
        // The method can block on a network resume and on a wait of up to 5 s in resumeOrWait, so
        // it refuses to run on the main thread.
        if (rejectMainThread()) return 4;

        int httpStatus = httpStatusOf(exception);
        String errorCode = errorCodeOf(exception);
        String errorMessage = errorMessageOf(exception);
        boolean networkFailure = isNetworkFailure(exception) || httpStatus <= 0;
        String expected = expectedHash == null ? "" : expectedHash;
        // A snapshot taken on entry lets the later steps detect that the token changed while this
        // failure was being handled.
        TimedLabel startSnapshot = session == null ? null : session.snapshot();

        RetryDecision classified = classifyFailure(
                httpStatus, errorCode, errorMessage, false, networkFailure);
        // If the session's identity already differs from the one the failed request used, the
        // failure belongs to an older token. An empty current label means signed out, which routes
        // to alternateAction; otherwise the request is retried with the current identity.
        // Transient kind 1 failures skip this check.
        if (classified.kind != 1 && startSnapshot != null && !expected.isEmpty()
                && !expected.equals(startSnapshot.label)) {
            if (startSnapshot.label.isEmpty()) {
                if (alternateAction != null) {
                    runOnMain(alternateAction);
                    return 3;
                }
                return 4;
            }
            return postWithActiveIdentity(retryAction);
        }

        // The token is re-read for a plain 401: an empty token gives up with 4, and a token that
        // moved on since the request triggers a retry instead of a resume.
        if (classified.kind == 2 && session != null) {
            String latestToken = session.getToken();
            if (latestToken.isEmpty()) {
                return 4;
            }
            if (!expected.isEmpty() && !expected.equals(latestToken)) {
                return postWithActiveIdentity(retryAction);
            }
        }

        RetryDecision resolvedDecision = resolveFailureState(
                httpStatus, errorCode, errorMessage, expected, false, networkFailure);

        // Before treating the failure as final, checks the session against the entry snapshot. A
        // result of 2 records the pairing and retries; any other result defers the final handling
        // to the main thread.
        if (resolvedDecision.kind == 3) {
            if (session != null && startSnapshot != null
                    && session.checkSession(startSnapshot) == 2) {
                storeIdentity(expected, session.getToken());
                return postWithActiveIdentity(retryAction);
            }
            runOnMain(new DeferredUpdate(
                    context, session, baseUrl, resolvedDecision.reason, alternateAction,
                    startSnapshot, expected, retryAction));
            return 3;
        }

        if (resolvedDecision.kind != 2) {
            return 4;
        }
        // If another caller already resumed from this same identity into a different, non-empty
        // one, this caller reuses that result instead of starting a second resume.
        String expectedIdentityHash = hashIdentity(expected);
        synchronized (ErrorCodes.lock) {
            if (!expectedIdentityHash.isEmpty() && expectedIdentityHash.equals(boundIdentityHash)
                    && !activeIdentityHash.isEmpty() && !expectedIdentityHash.equals(activeIdentityHash)) {
                return postWithActiveIdentity(retryAction);
            }
        }

        // Passes the current epoch, so the resume proceeds only if the session snapshot's
        // timestamp still equals it.
        ChannelStore decision = resumeOrWait(
                context, session, baseUrl, expected, false, CommercialCredentialStore.tokenEpoch.get());
        if (decision.handled) {
            return postWithActiveIdentity(retryAction);
        }
        RetryDecision resumeDecision = (RetryDecision) decision.decision;
        // The resume definitively failed, so the session is still invalid
        if (resumeDecision != null && resumeDecision.kind == 3) {
            // A definitive failure schedules the deferred follow-up only when there is an action
            // to run, but returns 3 either way.
            if (alternateAction != null || retryAction != null) {
                runOnMain(new DeferredTask(
                        session, startSnapshot, expected, alternateAction, retryAction, 1));
            }
            return 3;
        }
        return 4;
    }

    /**
     * Performs a single-flight device resume. The first caller becomes the leader and runs the
     * resume; concurrent callers wait on the shared handle and receive a copy of the leader's
     * outcome.
     */
    public static ChannelStore resumeOrWait(
            Context context, CommercialCredentialStore session, String baseUrl,
            String contextIdentity, boolean promoteOnIdentitySwitch, long expectedEpoch) {
        // These early exits happen before any network call and return kind 1: on the main thread,
        // or when the token epoch has moved since the caller read it.
        if (rejectMainThread()) return ChannelStore.of(new RetryDecision("", 1));
        if (expectedEpoch != CommercialCredentialStore.tokenEpoch.get()) {
            return ChannelStore.of(new RetryDecision("", 1));
        }

        TimedLabel startSnapshot = session == null ? null : session.snapshot();
        // The snapshot must still carry the caller's identity and epoch. If the token rotated in
        // the meantime, the caller gets kind 1 and can retry with the new token.
        if (startSnapshot != null && (!startSnapshot.label.equals(contextIdentity)
                || startSnapshot.timestampMs != expectedEpoch)) {
            return ChannelStore.of(new RetryDecision("", 1));
        }

        SyncHandle call;
        boolean isLeader;
        // The handle is claimed under lock, so exactly one thread becomes leader while
        // inFlightCall is set.
        synchronized (lock) {
            if (inFlightCall != null) {
                call = inFlightCall;
                isLeader = false;
            } else {
                call = new SyncHandle(0);
                inFlightCall = call;
                isLeader = true;
            }
        }

        // Only one resume runs at a time; other callers wait for its shared result
        if (!isLeader) {
            try {
                // Waits at most 5000 ms. A timeout, an interrupt, or a missing published result
                // all give the kind 1 network message, and an interrupt re-sets the thread's
                // interrupt flag.
                if (!((CountDownLatch) call.gate).await(5000, TimeUnit.MILLISECONDS)) {
                    return ChannelStore.of(new RetryDecision("网络不稳定，正在重试…", 1));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return ChannelStore.of(new RetryDecision("网络不稳定，正在重试…", 1));
            }
            ChannelStore shared = (ChannelStore) call.result;
            if (shared == null) {
                return ChannelStore.of(new RetryDecision("网络不稳定，正在重试…", 1));
            }
            return new ChannelStore(
                    (RetryDecision) shared.decision, shared.handled);
        }

        ChannelStore outcome = null;
        TimedLabel currentSnapshot = startSnapshot;
        boolean completed = false;
        try {
            try {
                String oldToken = startSnapshot == null ? "" : startSnapshot.label;
                // Performs the resume against baseUrl. Any exception it throws is classified in
                // the catch block below.
                DistributorInfo resumedIdentity = new CallbackAdapter(
                        baseUrl, 1, context).resumeDeviceSession();

                // Without a session store there is nothing to update, so recording the pairing
                // counts as success.
                if (session == null) {
                    synchronized (lock) {
                        boundIdentityHash = hashIdentity(contextIdentity);
                        activeIdentityHash = hashIdentity(resumedIdentity.key);
                        lastResolveTime = System.currentTimeMillis();
                    }
                    outcome = ChannelStore.ok();
                } else {
                    // A non-null snapshot means the store accepted the resumed identity. The
                    // pairing is recorded, then the account is reconciled: a null result gives
                    // kind 1, code 3 gives kind 3, and anything else counts as success.
                    TimedLabel resumedSnapshot = session.updateTokenSnapshot(
                            startSnapshot, promoteOnIdentitySwitch, resumedIdentity);
                    if (resumedSnapshot != null) {
                        currentSnapshot = resumedSnapshot;
                        synchronized (lock) {
                            boundIdentityHash = hashIdentity(contextIdentity);
                            activeIdentityHash = hashIdentity(resumedIdentity.key);
                            lastResolveTime = System.currentTimeMillis();
                        }
                        CollectorHandler reconciledDecision = reconcileResumedIdentity(
                                session, baseUrl, resumedSnapshot);
                        if (reconciledDecision == null) {
                            outcome = ChannelStore.of(new RetryDecision("", 1));
                        } else {
                            currentSnapshot = (TimedLabel) reconciledDecision.target;
                            outcome = reconciledDecision.code == 3
                                    ? ChannelStore.of(new RetryDecision("账号已变化，请重新登录", 3))
                                    : ChannelStore.ok();
                        }
                    } else {
                        // When the store rejects the update, another path may already have
                        // installed a newer token. A non-empty token that differs from the old
                        // one, with an unchanged epoch, is accepted as success.
                        String latestToken = session.getToken();
                        if (!latestToken.isEmpty() && !latestToken.equals(oldToken)
                                && expectedEpoch == CommercialCredentialStore.tokenEpoch.get()) {
                            synchronized (lock) {
                                boundIdentityHash = hashIdentity(contextIdentity);
                                activeIdentityHash = hashIdentity(latestToken);
                                lastResolveTime = System.currentTimeMillis();
                            }
                            outcome = ChannelStore.ok();
                        } else {
                            outcome = ChannelStore.of(new RetryDecision("", 1));
                        }
                    }
                }
            } catch (Exception e) {
                int httpStatus = httpStatusOf(e);
                outcome = ChannelStore.of(classifyFailure(
                        httpStatus, errorCodeOf(e), errorMessageOf(e),
                        true, isNetworkFailure(e) || httpStatus <= 0));
            }
            // Reached only when no throwable escaped. Errors that are not Exceptions leave this
            // false, and the finally block then substitutes a retryable result.
            completed = true;
        } finally {
            // Errors still publish a retryable result to waiting callers before propagating
            if (!completed) {
                outcome = ChannelStore.of(new RetryDecision("网络不稳定，正在重试…", 1));
            }
            try {
                // Validates the snapshot once more. A vanished session, or an empty label when
                // promotion was not requested, downgrades the outcome to kind 1; a label that
                // changed underneath becomes success with the new label recorded.
                TimedLabel finalSnapshot = session == null ? null : session.validateSnapshot(currentSnapshot);
                if (session != null && (finalSnapshot == null
                        || (!promoteOnIdentitySwitch && finalSnapshot.label.isEmpty()))) {
                    outcome = ChannelStore.of(new RetryDecision("", 1));
                } else if (finalSnapshot != null && !finalSnapshot.label.equals(currentSnapshot.label)) {
                    outcome = ChannelStore.ok();
                    synchronized (lock) {
                        boundIdentityHash = hashIdentity(contextIdentity);
                        activeIdentityHash = hashIdentity(finalSnapshot.label);
                        lastResolveTime = System.currentTimeMillis();
                        currentSnapshot = finalSnapshot;
                    }
                }

                RetryDecision finalDecision = (RetryDecision) outcome.decision;
                // A final kind 3 outcome is queued once, by the leader, so waiting callers do not
                // each queue their own.
                if (finalDecision != null && finalDecision.kind == 3) {
                    runOnMain(new DeferredUpdate(
                            context, session, baseUrl, finalDecision.reason,
                            null, currentSnapshot, contextIdentity, null));
                }
            } finally {
                // The result is stored before countDown so that released waiters read it. This
                // inner finally always runs, even if validation throws, so waiters are never left
                // blocked beyond their own timeout.
                call.result = outcome;
                synchronized (lock) {
                    if (inFlightCall == call) {
                        inFlightCall = null;
                    }
                }
                ((CountDownLatch) call.gate).countDown();
            }
        }
        return outcome;
    }

    /**
     * Runs the action inline when already on the main looper and posts it otherwise; a null action
     * is ignored.
     */
    public static void runOnMain(Runnable action) {
        if (action == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Fetches the account for the resumed token on a copy of the default client with 3-second
     * timeouts, and lets the session store decide the result. Codes 2 and 3 are logged. On any
     * exception the validated resumed snapshot is kept with code 1, or null is returned if
     * validation fails.
     */
    public static CollectorHandler reconcileResumedIdentity(
            CommercialCredentialStore session, String baseUrl, TimedLabel resumedSnapshot) {
        try {
            String resumedToken = resumedSnapshot.label;
            OkHttpClient.Builder builder = HttpClientFactory.defaultClient.newBuilder();
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(3L, unit);
            builder.readTimeout(3L, unit);
            builder.writeTimeout(3L, unit);
            builder.callTimeout(3L, unit);
            AuthApiClient api = new AuthApiClient(new OkHttpClient(builder));
            CollectorHandler decision = session.refreshSession(
                    resumedSnapshot, api.fetchAccount(baseUrl, resumedToken));
            if (decision != null && decision.code != 1) {
                Log.w("ErrorCodes", "device-resume landed on a different identity: "
                        + (decision.code == 2 ? "SWITCHED"
                        : decision.code == 3
                        ? "NO_MERCHANT" : "null"));
            }
            return decision;
        } catch (Exception exception) {
            Log.w("ErrorCodes", "Could not reconcile the resumed identity; keeping the local one.");
            TimedLabel fallback = session.validateSnapshot(resumedSnapshot);
            return fallback == null ? null : new CollectorHandler(1, fallback, 1);
        }
    }

    /**
     * Threads without a looper, such as plain worker threads, pass this check.
     */
    public static boolean rejectMainThread() {
        Looper looper = Looper.myLooper();
        if (looper != null && looper == Looper.getMainLooper()) {
            Log.e("ErrorCodes", "device-resume must not run on the main thread");
            return true;
        }
        return false;
    }

    /**
     * Records under lock which request identity resolved to which result identity, together with
     * the time of the resolve.
     */
    public static void storeIdentity(String requestIdentity, String resultIdentity) {
        synchronized (lock) {
            boundIdentityHash = hashIdentity(requestIdentity);
            activeIdentityHash = hashIdentity(resultIdentity);
            lastResolveTime = System.currentTimeMillis();
        }
    }

    /**
     * The active hash is read under lock and travels with the retry, so the retry runs against the
     * identity current at posting time rather than at execution time.
     */
    public static int postWithActiveIdentity(Runnable retryAction) {
        if (retryAction == null) {
            return 2;
        }
        String activeHash;
        synchronized (lock) {
            activeHash = activeIdentityHash;
        }
        runOnMain(new DispatchRunnable(activeHash, 5, retryAction));
        return 1;
    }

    /**
     * True for any 2xx status, and also for 401 and 404; for example, 204 gives true and 403 gives
     * false.
     */
    public static boolean isSuccessStatus(int statusCode) {
        return statusCode == 200 || statusCode == 204 || statusCode == 401 || statusCode == 404
                || (statusCode >= 200 && statusCode < 300);
    }

    /**
     * Trims the input and returns String.hashCode in hex. For example, " abc " becomes "17862"
     * (96354), and a null or blank input gives "". Different identities can share a hash.
     */
    public static String hashIdentity(String identity) {
        String safe = identity == null ? "" : identity.trim();
        return safe.isEmpty() ? "" : Integer.toHexString(safe.hashCode());
    }
}
