/*
 * Runs a small state machine that throttles reconnect requests for a foreground service and
 * publishes its status. onTrigger moves IDLE to REQUESTING with a 15-second cooldown, or moves a
 * WAITING scheduler to PAUSED. onTick counts REQUESTING down to IDLE and pauses WAITING once 180
 * seconds have passed since lastAttemptAt. Each change happens under lock and records a
 * RetryStatus snapshot, plus a pause reason, in a DraftRecoveryStore. dispatch then runs outside
 * the lock, turning that record into a status update on stopper's service and, for a pause, a
 * reconnect request on alternate's service.
 */
package app.live;

import com.obtaza.ailive.AssistantForegroundService;

import java.util.Locale;

import app.common.ItemFactory;

public final class ReconnectScheduler {
    /**
     * The snapshot carries these numbers, and dispatch switches on them: 1 idle, 2 requesting, 3
     * waiting, 4 paused; 5 matches no dispatch branch.
     */
    private static final int IDLE = 1;
    private static final int REQUESTING = 2;
    private static final int WAITING = 3;
    private static final int PAUSED = 4;
    private static final int RESET = 5;

    public final RemoteSessionController primary;
    public final RemoteSessionController serviceProbe;
    public final RemoteSessionController alternate;
    public final ItemFactory clock;
    public final RemoteSessionController stopper;
    /**
     * Guards state and the counters: the is* accessors read under it, and onTrigger, onTick and
     * reset change state inside it.
     */
    public final Object lock = new Object();
    public int state = IDLE;
    public long stateStartedAt = 0L;
    public long lastAttemptAt = 0L;
    public long remainingSeconds = 0L;
    public long cooldownSeconds = 0L;
    public String reason = "";
    public boolean suppressed = false;

    public ReconnectScheduler(RemoteSessionController primary, RemoteSessionController serviceProbe, RemoteSessionController alternate, ItemFactory clock, RemoteSessionController stopper) {
        this.primary = primary;
        this.serviceProbe = serviceProbe;
        this.alternate = alternate;
        this.clock = clock;
        this.stopper = stopper;
    }

    /**
     * Converts milliseconds to whole seconds rounding up, so 1 ms gives 1 and 2001 ms gives 3. The
     * -1 that readServiceValue returns on failure leaves remainingSeconds as it was.
     */
    public final void setRemainingFromMillis(long millis) {
        if (millis < 0L) {
            return;
        }
        long safeMillis = Math.max(0L, millis);
        this.remainingSeconds = (safeMillis + 999L) / 1000L;
    }

    /**
     * Callers hold lock. Already paused or reset means no change, so a second pause cannot queue
     * another reconnect; otherwise the reason goes into transition.secondary, which makes dispatch
     * schedule one.
     */
    public final void enterPausedState(String nextReason, DraftRecoveryStore transition) {
        if (this.state == PAUSED || this.state == RESET) {
            return;
        }
        this.state = PAUSED;
        this.suppressed = false;
        this.reason = nextReason;
        transition.primary = snapshot();
        transition.secondary = this.reason;
    }

    public final boolean isRequesting() {
        synchronized (this.lock) {
            return this.state == REQUESTING;
        }
    }

    public final boolean isWaiting() {
        synchronized (this.lock) {
            return this.state == WAITING;
        }
    }

    public final boolean isPaused() {
        synchronized (this.lock) {
            return this.state == PAUSED;
        }
    }

    public final void reset() {
        // Reset stops the scheduler: onTrigger, onTick and enterPausedState all return early in
        // RESET. Its snapshot has state 5 and no reason, so dispatch publishes nothing and
        // schedules nothing.
        DraftRecoveryStore transition = new DraftRecoveryStore(8, false);
        synchronized (this.lock) {
            this.state = RESET;
            this.reason = "";
            transition.primary = snapshot();
        }
        dispatch(transition);
    }

    public final void onTrigger() {
        // The clock and the service delay are read before taking the lock, so the lock covers only
        // the state update.
        long now = this.clock.now();
        long currentTtsVolume = readServiceValue();
        DraftRecoveryStore transition = new DraftRecoveryStore(8, false);
        synchronized (this.lock) {
            if (this.state == PAUSED || this.state == RESET) {
                return;
            }
            // A trigger during an active request returns before dispatch, so nothing is published.
            if (this.state == REQUESTING) {
                return;
            }
            if (this.state == WAITING) {
                enterPausedState("immediate", transition);
            } else {
                long cooldownMs = 15000L;
                this.state = REQUESTING;
                this.stateStartedAt = now;
                // Rounds up to whole seconds: 15000 ms gives 15.
                this.cooldownSeconds = (Math.max(0L, cooldownMs) + 999L) / 1000L;
                setRemainingFromMillis(currentTtsVolume);
                transition.primary = snapshot();
            }
        }
        dispatch(transition);
    }

    public final void dispatch(DraftRecoveryStore transition) {
        // Publishing needs both a snapshot and a current status on stopper's service; the reason
        // check below runs regardless of that.
        RetryStatus status = (RetryStatus) transition.primary;
        if (status != null && stopper.service.currentStatus != null) {
            AssistantForegroundService service = stopper.service;
            // Idle republishes the current status, keeping its leading fields and resetting the
            // trailing ones to false, 0 or empty.
            if (status.state == 1) {
                service.publishStatus(new ChannelConfig(service.currentStatus.name, service.currentTitle(), service.currentStatus.token, service.currentStatus.secure, service.currentStatus.host, service.currentStatus.path, service.currentStatus.query, service.currentStatus.fragment, service.currentStatus.scheme, service.currentStatus.enabled, service.currentStatus.label, service.currentStatus.startMillis, service.currentStatus.endMillis, service.currentStatus.description, false, 0L, "", false, 0L, false, ""), false);
            } else if (status.state == 2 && status.suppressed) {
                String title = service.getString(2131887892);
                String detail = service.getString(2131887891);
                long seconds = status.remainingSeconds;
                String countdownFormat = service.getString(2131887680);
                String pendingText = service.getString(2131887681);
                String hint = "";
                if (seconds <= 0L) {
                    if (pendingText != null) {
                        hint = pendingText;
                    }
                } else {
                    hint = String.format(Locale.CHINA, countdownFormat, Long.valueOf(seconds));
                }
                service.publishStatus(service.buildReconnectStatus(title, detail, true, false, seconds, 0L, hint), false);
            } else if (status.state == 2) {
                // An active request shows both the remaining seconds and the cooldown seconds from
                // the snapshot.
                service.publishStatus(service.buildReconnectStatus(service.currentStatus.url, service.currentStatus.token, false, true, status.remainingSeconds, status.cooldownSeconds, service.getString(2131887710)), false);
            } else if (status.state == 3) {
                String title = service.getString(2131887892);
                String detail = service.getString(2131887891);
                long seconds = status.remainingSeconds;
                String countdownFormat = service.getString(2131887680);
                String pendingText = service.getString(2131887681);
                String hint = "";
                if (seconds <= 0L) {
                    if (pendingText != null) {
                        hint = pendingText;
                    }
                } else {
                    hint = String.format(Locale.CHINA, countdownFormat, Long.valueOf(seconds));
                }
                service.publishStatus(service.buildReconnectStatus(title, detail, true, false, seconds, 0L, hint), false);
            } else if (status.state == 4) {
                // Paused publishes a "starting" status with zeroed times.
                service.publishStatus(new ChannelConfig("starting", service.getString(2131887978), service.getString(2131887976), false, service.currentStatus.host, service.currentStatus.path, service.currentStatus.query, service.getString(2131887937), service.currentStatus.scheme, service.currentStatus.enabled, service.currentStatus.label, 0L, 0L, "", false, 0L, "", false, 0L, true, ""), false);
            }
        }
        String cmd = (String) transition.secondary;
        if (cmd != null) {
            AssistantForegroundService service = alternate.service;
            // A blank reason falls back to "immediate"; refreshReconnectState runs before
            // scheduleReconnect is called with that reason.
            service.reconnectReason = cmd.trim().isEmpty() ? "immediate" : cmd.trim();
            service.refreshReconnectState();
            service.scheduleReconnect(service.reconnectReason, 0);
        }
    }

    public final long readServiceValue() {
        // A failed read yields -1, which leaves the remaining time unchanged.
        try {
            // Negative delays clamp to 0, so only a failed read yields a negative value.
            return Math.max(0L, serviceProbe.service.remainingDelayMs());
        } catch (RuntimeException corruptSetting) {
            return -1L;
        }
    }

    public final void onTick() {
        long now = clock.now();
        long currentTtsVolume = readServiceValue();
        DraftRecoveryStore transition = new DraftRecoveryStore(8, false);
        synchronized (lock) {
            if (state == REQUESTING) {
                // While suppressed, ticks change nothing and dispatch nothing.
                if (suppressed) {
                    return;
                }
                // Example: stateStartedAt 0 and a tick at 9500 give elapsed 9500, so
                // cooldownSeconds is (5500+999)/1000 = 6. At 15000 or later the request expires to
                // IDLE with all counters zeroed.
                long elapsed = now - stateStartedAt;
                long cooldownMs = 15000L;
                if (elapsed >= cooldownMs) {
                    state = IDLE;
                    stateStartedAt = 0L;
                    cooldownSeconds = 0L;
                    remainingSeconds = 0L;
                    transition.primary = snapshot();
                } else {
                    setRemainingFromMillis(currentTtsVolume);
                    cooldownSeconds = (Math.max(0L, cooldownMs - elapsed) + 999L) / 1000L;
                    transition.primary = snapshot();
                }
            } else if (state == WAITING) {
                long maxWaitMs = 180000L;
                // Waits up to 180000 ms after lastAttemptAt, then pauses with reason "immediate",
                // which dispatch turns into a reconnect.
                if (now - lastAttemptAt >= maxWaitMs) {
                    enterPausedState("immediate", transition);
                } else {
                    setRemainingFromMillis(currentTtsVolume);
                    transition.primary = snapshot();
                }
            } else {
                // Idle, paused and reset states ignore ticks and dispatch nothing.
                return;
            }
        }
        dispatch(transition);
    }

    /**
     * Reads fields without locking; every caller shown calls it while holding lock, so the four
     * values are consistent.
     */
    public final RetryStatus snapshot() {
        return new RetryStatus(
                state,
                remainingSeconds,
                cooldownSeconds,
                suppressed
        );
    }
}
