/*
 * Runs one of two deferred actions on an InteractionSession, picked by the constructor used. Kind
 * 0 checks a failed API response. A 503 with code INTERACTION_SETTINGS_DISABLED records the
 * account as disabled in the shared InteractionSession.enabledCache. Kind 1 passes the exception
 * to onResponse.
 */
package app.live;

public final class DisabledInteractionTask implements Runnable {
    public final int kind;
    public final InteractionSession owner;
    public final ApiException2 response;

    public DisabledInteractionTask(InteractionSession session, ApiException2 response) {
        kind = 0;
        owner = session;
        this.response = response;
    }

    public DisabledInteractionTask(InteractionSession session, StatusInfo response, ApiException2 exception) {
        kind = 1;
        owner = session;
        this.response = exception;
    }

    @Override
    public final void run() {
        int i = kind;
        ApiException2 response = this.response;
        InteractionSession session = owner;
        switch (i) {
            case 0:
                session.getClass();
                if (response.status == 503 && response.code.equals("INTERACTION_SETTINGS_DISABLED")) {
                    InteractionSession.enabledCache.put(session.accountId, Boolean.FALSE);
                    // disabledNotified makes the host refresh happen at most once per session,
                    // even when several disabled responses arrive.
                    if (!session.disabledNotified) {
                        session.disabledNotified = true;
                        session.refreshHost();
                    }
                    return;
                }
                return;
            default:
                session.onResponse(response);
                return;
        }
    }
}
