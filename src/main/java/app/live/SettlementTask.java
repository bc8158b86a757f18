/*
 * Background job whose mode picks one of two jobs. Mode 0 ends a live session for
 * LiveStatusFragment: it resolves the session id when none was given, fetches the session's
 * settlement, saves it and builds a start and end quota text, records a stopped runtime state when
 * no runtime is current, then posts DeferredCallTask to the UI. Any other mode sends one
 * ApiClient3 request with a Credential and reports the outcome to AssistantRepository as a task
 * state.
 */
package app.live;

import android.content.Context;

import com.obtaza.ailive.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class SettlementTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String primaryId;
	public final String token;
	public final String sessionId;
	public final String ownerScope;
	public final Object context;
	public final Object store;


	public SettlementTask(final Object target, final String primaryId, final String
		   token, final String sessionId, final String ownerScope, final Object context, final
		   Object store, final int mode) {
		this.mode = mode;
        this.target = target;
        this.primaryId = primaryId;
		this.token = token;
		this.sessionId = sessionId;
		this.ownerScope = ownerScope;
		this.context = context;
		this.store = store;
	}


	@Override
	public void run() {
        if (this.mode == 0) {
        final LiveStatusFragment controller = (LiveStatusFragment) this.target;
        final Context context = (Context) this.context;
        final RuntimeStore runtimeStore = (RuntimeStore) this.store;
		String activeSessionId = primaryId;
		String quotaMessage;
		// A session is looked up only when none was passed and token, sessionId and ownerScope are
		// all set; the first result is taken, and any failure leaves the id empty so no quota is
		// fetched.
		if (activeSessionId.isEmpty()
				&& !token.isEmpty()
				&& !sessionId.isEmpty()
				&& !ownerScope.isEmpty() && controller.ruleStore != null) {
			try {
				List sessions = (List) controller.ruleStore.fetchLiveSessions(
						1,
						token,
						sessionId,
						ownerScope,
						"all",
						null
				).primary;
				activeSessionId = sessions.isEmpty() ?
						"" :
						((SessionRecord) sessions.get(0))
								.sessionId
								.trim();
			} catch (Exception ignored) {
				activeSessionId = "";
			}
		}
		// Without token, session id or owner scope the quota text stays empty and the fallback
		// message is used.
		if (token.isEmpty()
				|| activeSessionId.isEmpty()
				|| ownerScope.isEmpty()) {
			quotaMessage = "";
		} else {
			try {
				SessionSettlement quota = new LiveSessionClient(
						context,
						controller.cookieStore,
						null,
						ownerScope
				).fetchSession(token, activeSessionId).settlement;
				if (quota != null && controller.runtimeStore != null) {
					controller.runtimeStore.saveSettlement(
							quota.openSeconds,
							quota.billedSeconds,
							quota.endMode,
							0L,
							0L,
							quota.interactionCount
					);
				}
				// Two lines are built from the same openSeconds and billedSeconds, differing only
				// in the start or end label string.
				quotaMessage = quota == null ?
						"" :
						ActivityHelper.formatPair(
								quota.openSeconds,
								quota.billedSeconds,
								context.getString(R.string
										.runtime_quota_start_format),
								context.getString(R.string
										.runtime_quota_display_unit),
								context.getString(R.string
										.runtime_quota_start)
						)
								+ "\n"
								+ ActivityHelper.formatPair(
								quota.openSeconds,
								quota.billedSeconds,
								context.getString(R.string.runtime_quota_start_format),
								context.getString(R.string.runtime_quota_display_unit),
								context.getString(R.string.runtime_quota_end)
						);
			} catch (Exception ignored) {
				quotaMessage = "";
			}
		}
		final String runtimeMessage;
		// An empty quota text falls back to the live-ended message stamped with the current time
		// as HH:mm.
		runtimeMessage = quotaMessage.isEmpty() ?
				ActivityHelper.buildLiveEndedMessage(
						new SimpleDateFormat(
								"HH:mm",
								Locale.CHINA
						).format(new Date())
				) :
				quotaMessage;
		// getString runs before the edit is applied, so the owner scope is copied to
		// settlement_owner_scope even though the same edit removes its key.
		if (RuntimeStore.current == null) {
			String summary = runtimeMessage == null ? "" : runtimeMessage.trim();
			RuntimeStore.version.incrementAndGet();
			RuntimeStore.pending = null;
			runtimeStore.prefs.edit()
					.putString("settlement_owner_scope",
							runtimeStore.prefs.getString("runtime_session_owner_scope", ""))
					.remove("runtime_session_owner_scope")
					.remove("runtime_session_pending_owner_scope")
					.remove("runtime_live_performance_mode")
					.remove("runtime_live_performance_mode_pending")
					.putBoolean("runtime_session_unfinished", false)
					.putString("runtime_state", "stopped")
					.putBoolean("runtime_running", false)
					.putBoolean("runtime_interrupted", false)
					.putBoolean("runtime_playback_paused", false)
					.putString("runtime_settlement_summary", summary)
					.putInt("runtime_copy_version", 2)
					.apply();
		}
		// Runs whether or not the stopped state was written.
		controller.runOnUi(new DeferredCallTask(controller,
				2));
	} else {
        final ApiClient3 client = (ApiClient3) this.target;
        final TaskSnapshot task = (TaskSnapshot) this.store;
        final String primaryValue = primaryId;
        final String tokenValue = token;
        final String sessionValue = sessionId;
        final String ownerValue = ownerScope;
        final Credential credential = (Credential) this.context;
		boolean unknown = false;
		String detail = null;
		// An empty credential scope is sent as null.
		try {
			client.sendRequest(primaryValue,
					tokenValue,
					sessionValue,
					ownerValue,
					credential.value,
					credential.scope.isEmpty() ? null : credential.scope,
					credential.scoped
			);
		} catch (ApiException2 e) {
			// Statuses at or below zero, 408, 425 and 500 or above leave the outcome unknown: 503
			// gives state 3 and hands the request to AssistantRepository.runRequest, while 404
			// gives state 6 with the error message.
			unknown = e.status <= 0
					|| e.status == 408
					|| e.status == 425
					|| e.status >= 500;
			detail = AssistantRepository.errorOrDefault(e.getMessage());
		} catch (RuntimeException e) {
			detail = AssistantRepository.errorOrDefault(e.getMessage());
		}
		// Without an exception detail stays null and the state is 5; a RuntimeException or a
		// definite HTTP failure gives 6 with its message.
		if (!unknown) {
			AssistantRepository.updateState(
					task,
					detail == null ?
							5 :
							6,
					detail == null ? "" : detail,
					null
			);
		} else {
			AssistantRepository.updateState(
					task,
					3,
					AssistantRepository.errorOrDefault(detail),
					null
			);
			AssistantRepository.runRequest(
					client,
					task,
					ownerValue,
					AssistantRepository.errorOrDefault(detail)
			);
		}
	}
	}
}
