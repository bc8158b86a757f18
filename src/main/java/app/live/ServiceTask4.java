package app.live;

import okhttp3.OkHttpClient;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Kind 0 hands the work over to the service's task executor. Any other kind checks
 * that the session is still current and valid and then starts one connection attempt
 * on the worker executor; otherwise it cancels the pending work.
 */
public final class ServiceTask4 implements Runnable {
    public final int kind;
    public final AssistantForegroundService service;
    public final ServiceSession session;

    public ServiceTask4(AssistantForegroundService service, ServiceSession session, int kind) {
        this.kind = kind;
        this.service = service;
        this.session = session;
    }

    @Override
    public final void run() {
        // Kind 0 only hops onto taskExecutor as kind 1. A rejected submit is dropped silently.
        AssistantForegroundService service = this.service;
        ServiceSession token = session;
        if (kind == 0) {
            try {
                service.taskExecutor.execute(new ServiceTask4(service, token, 1));
            } catch (RejectedExecutionException ignored) {
            }
            return;
        }
        // The session must still be the current one by identity, unexpired, hold a valid token,
        // and the service must be active. Otherwise pending work is dropped.
        if (service.currentSession != token || token.isEnded()
                || !service.isValidToken(token.sessionId) || !service.active) {
            // The field is cleared and goLivePollPending reset before cancelling, so a new attempt can
            // begin. cancel(false) lets a running task finish.
            Future old = service.pendingFuture;
            service.pendingFuture = null;
            service.goLivePollPending = false;
            if (old != null) {
                old.cancel(false);
            }
            return;
        }
        if (!service.localOnly || service.localClient == null) {
            // goLivePollPending guards against a second concurrent attempt. It is reset if the worker
            // rejects the task.
            if (!service.goLivePollPending) {
                service.goLivePollPending = true;
                OkHttpClient.Builder builder = service.clientFactory.newBuilder();
                // 3 s connect, read and write timeouts, and a 4 s overall call limit.
                builder.connectTimeout(3L, TimeUnit.SECONDS);
                builder.readTimeout(3L, TimeUnit.SECONDS);
                builder.writeTimeout(3L, TimeUnit.SECONDS);
                builder.callTimeout(4L, TimeUnit.SECONDS);
                OkHttpClient pending = new OkHttpClient(builder);
                LiveSessionClient liveClient = new LiveSessionClient(
                        service, pending, null, service.authToken);
                try {
                    service.workerExecutor.execute(
                            new GoLiveRetryTask(service, liveClient, token));
                } catch (RejectedExecutionException ignored) {
                    service.goLivePollPending = false;
                }
            }
        }
    }
}
