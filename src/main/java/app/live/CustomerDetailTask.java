/*
 * Loads a customer record and its live slots from the backend and binds both into the customer
 * detail screen. One class plays three roles, chosen by the mode passed to the constructor. As a
 * request executor, mode 4 fetches the slot list and every other mode fetches the customer detail
 * with its sessions. As a result callback, mode 5 renders the slots and every other mode renders
 * the detail. As an error callback, mode 0 handles detail failures and every other mode clears the
 * activity's busy flag; the shared state is the activity's root view, detail, merchant id and
 * busy2 flag, and binding the detail is what starts the slot request.
 */
package app.live;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.ItemFactory;

import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.R;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the two final fields, so each follow-up step in the shown code creates a
 * fresh instance with the mode it needs.
 */
public final class CustomerDetailTask implements ErrorCallback, RequestExecutor, ResultCallback {
    /**
     * Selects the branch in accept, onError and execute; the values tested are 5, 0 and 4
     * respectively, and every other value falls to the default branches.
     */
    public final int mode;
    public final ChannelCustomerDetailActivity activity;

    public CustomerDetailTask(ChannelCustomerDetailActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * The value is cast without a check, so callers must pass a List of LiveSlot in mode 5 and a
     * CustomerDetail in any other mode.
     */
    @Override
    public final void accept(Object value) {
        int mode = this.mode;
        final ChannelCustomerDetailActivity activity = this.activity;
        // Mode 5 binds the live slot list, any other mode binds the customer detail.
        switch (mode) {
            case 5:
                List<LiveSlot> slots = (List<LiveSlot>) value;
                View view = activity.rootView;
                // A separate mode 6 instance, not this one, handed to each slot row's click
                // listener together with that row's slot and action code 13.
                CustomerDetailTask retry = new CustomerDetailTask(activity, 6);
                Context context = view.getContext();
                ViewGroup group = (ViewGroup) view.findViewById(R.id.live_slots_container);
                View view2 = view.findViewById(R.id.live_slots_header);
                // Clearing first makes a rebind replace the old rows instead of appending to them,
                // and lets the child count below tell whether a row is the first.
                group.removeAllViews();
                boolean isEmpty = slots.isEmpty();
                // 0 is View.VISIBLE and 8 is View.GONE, so the header and list take no space when
                // there are no slots.
                view2.setVisibility(!isEmpty ? 0 : 8);
                group.setVisibility(!isEmpty ? 0 : 8);
                LayoutInflater from = LayoutInflater.from(context);
                Iterator<LiveSlot> it = slots.iterator();
                while (it.hasNext()) {
                    LiveSlot slot = it.next();
                    // A divider goes before every row except the first, so three slots give five
                    // children: row, divider, row, divider, row.
                    if (group.getChildCount() > 0) {
                        group.addView(LiveHelpers.createDividerView(context));
                    }
                    View slotRow = from.inflate(R.layout.item_fusion_taken_row, group, false);
                    Context slotContext = slotRow.getContext();
                    View kindDot = slotRow.findViewById(R.id.kind_dot);
                    String liveKind = slot.kind;
                    String liveOrigin = slot.origin;
                    // The normalized kind only picks the dot style; the raw kind and origin still
                    // feed the icon and label helpers.
                    String normalizedKind = ActivityHelper.normalizeKind(liveKind, liveOrigin);
                    int kindIndex;
                    // Unknown kinds map to -1, and the background choice that follows treats -1
                    // the same as store.
                    switch (normalizedKind) {
                        case "pasted":
                            kindIndex = 2;
                            break;
                        case "store":
                            kindIndex = 3;
                            break;
                        case "ai_script":
                            kindIndex = 0;
                            break;
                        case "link_import":
                            kindIndex = 1;
                            break;
                        default:
                            kindIndex = -1;
                            break;
                    }
                    // Dot background per normalized slot kind
                    kindDot.setBackgroundResource(kindIndex != 0 ? kindIndex != 1 ? kindIndex != 2 ? 2131231411 : 2131231349 : 2131231348
                            : 2131231350);
                    ((ImageView) slotRow.findViewById(R.id.kind_icon)).setImageResource(ActivityHelper.kindIconRes(liveKind, liveOrigin));
                    TextView titleView = (TextView) slotRow.findViewById(R.id.taken_title);
                    String liveTitle = slot.title;
                    // A null title becomes empty, and trimming means a title of only spaces also
                    // falls back to the untitled string.
                    String title = liveTitle == null ? "" : liveTitle.trim();
                    if (title.isEmpty()) {
                        title = slotContext.getString(R.string.customer_detail_live_untitled);
                    }
                    titleView.setText(title);
                    TextView kindLabelView = (TextView) slotRow.findViewById(R.id.kind_label);
                    String typeLabel = ActivityHelper.kindLabel(slotContext, liveKind, liveOrigin);
                    InteractionInsert script = slot.script;
                    // With a script the meta line shows the type label plus the script's
                    // decideLeadMs value; without one it uses the no-script string with only the
                    // type label.
                    kindLabelView.setText(script == null ? slotContext.getString(R.string.customer_detail_live_no_script_meta, typeLabel) : slotContext.getString(R.string.customer_detail_live_script_meta, typeLabel, String.valueOf(script.decideLeadMs)));
                    TextView lineTagView = (TextView) slotRow.findViewById(R.id.line_tag);
                    String tone = slot.detailTone;
                    // The tone is forwarded only when the slot is live and the tone is non-blank.
                    // For example, a non-live slot whose tone is "warn" gets its label but a null
                    // tone.
                    LiveHelpers.bindTagText(lineTagView, slot.detailLabel, slot.isLive && tone != null && !tone.trim().isEmpty() ? tone.trim() : null);
                    // Every slot row shows its arrow and is clickable, unlike session rows, which
                    // depend on a non-blank source.
                    slotRow.findViewById(R.id.row_arrow).setVisibility(0);
                    slotRow.setClickable(true);
                    slotRow.setFocusable(true);
                    slotRow.setOnClickListener(new ActionClickListener4(retry, 13, slot));
                    group.addView(slotRow);
                }
                LiveHelpers.applyTopMargin(view);
                return;
            default:
                // Stored on the activity before any view work, so a later mode 0 error can see
                // that a detail is on screen and toast instead of replacing it.
                CustomerDetail detail = (CustomerDetail) value;
                activity.detail = detail;
                View view3 = activity.rootView;
                // Captured once so every session row formats its start and duration against the
                // same instant.
                Instant nowInst = Instant.now();
                // Mode 3 instance that session rows use as their click target, paired with action
                // code 7.
                CustomerDetailTask retry2 = new CustomerDetailTask(activity, 3);
                Context context2 = view3.getContext();
                String status = detail.state;
                String registrationSource = detail.source;
                List<ConfigSnapshot> sessions = detail.sessions;
                String createdAt = detail.createdAt;
                long totalLiveSeconds = detail.totalLiveSeconds;
                Long pendingDays = detail.accessPendingDays;
                String expiresAt = detail.accessExpiresAt;
                // A suspended account with neither an expiry nor pending days also counts as not
                // activated. For example, state suspended with expiresAt null and pendingDays 3
                // gives isNotActivated false and isPendingFirstLogin true, so the access field
                // shows the pending text with 3, and the suspended flag hides the account card.
                boolean isNotActivated = "not_activated".equals(status) || ("suspended".equals(detail.state) && expiresAt == null && pendingDays == null);
                // Both flags can be true at once, for example state not_activated with pending
                // days and no expiry; the access branches test isNotActivated first, so it wins.
                boolean isPendingFirstLogin = "pending_first_login".equals(status) || (expiresAt == null && pendingDays != null);
                boolean isSuspended = "suspended".equals(status);
                String emptyText = context2.getString(R.string.common_maintenance_empty_placeholder);
                ((TextView) view3.findViewById(R.id.customer_name)).setText(ViewUtils.getDisplayName(context2, detail));
                ((TextView) view3.findViewById(R.id.customer_phone)).setText(detail.maskedPhone);
                ViewUtils.bindStatusBadge((TextView) view3.findViewById(R.id.customer_status_badge), LiveHelpers.accountStatusCode(detail), LiveHelpers.accountStatusText(context2, detail));
                ((TextView) view3.findViewById(R.id.customer_remaining_value)).setText(isNotActivated ? emptyText : LiveHelpers.formatDuration(context2, detail.availableSeconds));
                TextView totalLiveTextView = (TextView) view3.findViewById(R.id.customer_live_total_value);
                // The placeholder appears only when the account is not yet active and nothing was
                // streamed. For example, a pending account with 0 seconds shows the placeholder,
                // while one with 120 seconds shows the formatted 120 seconds.
                totalLiveTextView.setText((isNotActivated || isPendingFirstLogin) && totalLiveSeconds <= 0 ? emptyText : LiveHelpers.formatDuration(context2, totalLiveSeconds));
                TextView accessValueTextView = (TextView) view3.findViewById(R.id.customer_access_value);
                if (isNotActivated) {
                    accessValueTextView.setText(emptyText);
                } else if (isPendingFirstLogin) {
                    // When the pending flag came from the status string alone, pendingDays may be
                    // null and is formatted as 0.
                    accessValueTextView.setText(context2.getString(R.string.customer_detail_access_unactivated, LiveHelpers.formatGrouped(pendingDays != null ? pendingDays : 0L)));
                } else {
                    accessValueTextView.setText(LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(expiresAt), emptyText));
                }
                ((TextView) view3.findViewById(R.id.customer_source_value)).setText(context2.getString("self_registered".equals(registrationSource) ? R.string.distributor_retail_source_self_registered : R.string.distributor_retail_source_created_by_distributor));
                ((TextView) view3.findViewById(R.id.customer_created_value)).setText(LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(createdAt), emptyText));
                String activatedAt = SubscriptionStatus.formatDateTime(detail.activatedAt);
                // The activation row is hidden when activatedAt is null or formats to the same
                // text as the creation time, so an account activated at creation shows one date.
                if (activatedAt != null && activatedAt.equals(SubscriptionStatus.formatDateTime(createdAt))) {
                    activatedAt = null;
                }
                view3.findViewById(R.id.activated_at_row).setVisibility(activatedAt == null ? 8 : 0);
                ((TextView) view3.findViewById(R.id.activated_at_value)).setText(activatedAt == null ? "" : activatedAt);
                view3.findViewById(R.id.customer_invite_hint_card).setVisibility(isNotActivated ? 0 : 8);
                if (isNotActivated) {
                    TextView hintView = (TextView) view3.findViewById(R.id.customer_invite_hint_text);
                    String fullHint = context2.getString(R.string.distributor_retail_status_not_activated_hint);
                    String keyword = context2.getString(R.string.distributor_retail_status_not_activated_keyword);
                    // Self-registered customers get the whole hint; others get the hint cut from
                    // the keyword's first occurrence onward, so the keyword text must occur in the
                    // full hint. The keyword is then passed to SpanHighlighter.boldSequences.
                    hintView.setText(SpanHighlighter.boldSequences(!"self_registered".equals(registrationSource) ? fullHint.substring(fullHint.indexOf(keyword)) : fullHint, keyword));
                }
                view3.findViewById(R.id.customer_premium_hint).setVisibility(isNotActivated ? 0 : 8);
                view3.findViewById(R.id.customer_extend_card).setVisibility(isNotActivated ? 8 : 0);
                view3.findViewById(R.id.customer_session_ended_row).setVisibility(isNotActivated ? 8 : 0);
                // Reset is offered only when the customer is manageable and isSelf is false.
                boolean canModify = detail.manageable && !detail.isSelf;
                view3.findViewById(R.id.customer_reset_card).setVisibility(canModify ? 0 : 8);
                view3.findViewById(R.id.customer_account_card).setVisibility(isSuspended ? 8 : 0);
                view3.findViewById(R.id.customer_recharge_disabled_hint).setVisibility(isSuspended ? 0 : 8);
                // The card and container are hidden when there are no sessions, but the header row
                // is still built into the container.
                view3.findViewById(R.id.live_session_card).setVisibility(sessions.isEmpty() ? 8 : 0);
                TextView[] headerTextViews = new TextView[3];
                ViewGroup container = (ViewGroup) view3.findViewById(R.id.live_session_container);
                container.setVisibility(sessions.isEmpty() ? 8 : 0);
                Context rowContext = container.getContext();
                LayoutInflater from2 = LayoutInflater.from(rowContext);
                container.removeAllViews();
                container.setClipToOutline(true);
                // The header reuses the session row layout so its columns line up with the data
                // rows; its texts are then replaced with column titles.
                View header = from2.inflate(R.layout.item_customer_detail_live_session_row, container, false);
                Context headerContext = header.getContext();
                float textSizePx = headerContext.getResources().getDimension(R.dimen.customer_detail_live_session_time_text_size);
                TextView startTextView = (TextView) header.findViewById(R.id.live_session_start);
                headerTextViews[0] = startTextView;
                TextView durationTextView = (TextView) header.findViewById(R.id.live_session_duration);
                headerTextViews[1] = durationTextView;
                TextView billedTextView = (TextView) header.findViewById(R.id.live_session_billed);
                headerTextViews[2] = billedTextView;
                startTextView.setText(R.string.customer_detail_live_session_start_header);
                durationTextView.setText(R.string.customer_detail_live_session_duration_header);
                billedTextView.setText(R.string.customer_detail_live_session_billed_header);
                for (int headerIndex = 0; headerIndex < headerTextViews.length; headerIndex++) {
                    TextView textView = headerTextViews[headerIndex];
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel value
                    // getDimension returns.
                    textView.setTextSize(0, textSizePx);
                    textView.setTypeface(Typeface.DEFAULT);
                }
                int headerTextColor = headerContext.getColor(R.color.api_text_muted);
                startTextView.setTextColor(headerTextColor);
                billedTextView.setTextColor(headerTextColor);
                // The duration column keeps the accent color in the header, as the data rows use
                // for their durations.
                durationTextView.setTextColor(headerContext.getColor(R.color.api_accent_primary));
                // 4 is View.INVISIBLE, so the arrow keeps its space and the header stays aligned
                // with the clickable rows. The payload row is removed outright and the foreground
                // drawable cleared.
                header.findViewById(R.id.live_session_arrow).setVisibility(4);
                header.findViewById(R.id.live_session_payload_row).setVisibility(8);
                header.setForeground(null);
                // A divider precedes the header and each session row, so N sessions yield 2N + 2
                // children.
                container.addView(ViewUtils.createDivider(rowContext, false));
                container.addView(header);
                for (ConfigSnapshot session : sessions) {
                    container.addView(ViewUtils.createDivider(rowContext, false));
                    View row = from2.inflate(R.layout.item_customer_detail_live_session_row, container, false);
                    Context sessionContext = row.getContext();
                    TextView startView = (TextView) row.findViewById(R.id.live_session_start);
                    String occurredAt = session.label;
                    String recapId = session.source;
                    String tagLabel = session.url;
                    startView.setText(LiveHelpers.formatTimestamp(sessionContext, occurredAt, nowInst, true));
                    TextView durationView = (TextView) row.findViewById(R.id.live_session_duration);
                    durationView.setText(ViewUtils.formatLiveDuration(sessionContext, session, nowInst));
                    durationView.setTextColor(sessionContext.getColor(R.color.api_accent_primary));
                    // Keeps the session on the row under the duration view's id, so code that
                    // holds the row can recover the session it shows.
                    row.setTag(R.id.live_session_duration, session);
                    ((TextView) row.findViewById(R.id.live_session_billed)).setText(LiveHelpers.formatShortDuration(sessionContext, session.timestampMs));
                    TextView tagView = (TextView) row.findViewById(R.id.session_tag);
                    // Only sessions whose title is live get tag text: the trimmed url, or the
                    // default live tag when url is null or blank. Every other session passes null.
                    String tagText = "live".equals(session.title) ? (tagLabel == null || tagLabel.trim().isEmpty()) ? sessionContext.getString(R.string.customer_detail_live_tag) : tagLabel.trim() : null;
                    LiveHelpers.bindTagText(tagView, session.kind, tagText);
                    String pastedKeywordValue = session.text;
                    String pastedKeywordValue2 = pastedKeywordValue == null ? "" : pastedKeywordValue.trim();
                    TextView keywordView = (TextView) row.findViewById(R.id.session_keyword);
                    keywordView.setText(pastedKeywordValue2);
                    // The keyword shows only when non-blank, and the tags row stays visible if
                    // either the tag text or the keyword is present. For example, a non-live
                    // session with no keyword hides the whole row.
                    keywordView.setVisibility(pastedKeywordValue2.isEmpty() ? 8 : 0);
                    row.findViewById(R.id.session_tags_row).setVisibility(tagText != null || !pastedKeywordValue2.isEmpty() ? 0 : 8);
                    // source is trimmed without a null check, so it must be non-null. A blank
                    // source leaves the row unclickable, with an invisible arrow and no
                    // foreground; a non-blank one gets the mode 3 listener with action code 7.
                    boolean hasRecapId = !recapId.trim().isEmpty();
                    row.findViewById(R.id.live_session_arrow).setVisibility(hasRecapId ? 0 : 4);
                    row.setClickable(hasRecapId);
                    if (!hasRecapId) {
                        row.setForeground(null);
                    }
                    if (!recapId.trim().isEmpty()) {
                        row.setOnClickListener(new ActionClickListener4(retry2, 7, session));
                    }
                    container.addView(row);
                }
                LiveHelpers.applyTopMargin(view3);
                // Content is revealed and the error state hidden only after binding finishes,
                // which also clears an error screen left by an earlier failed load.
                activity.rootView.findViewById(R.id.state_content).setVisibility(0);
                activity.rootView.findViewById(R.id.state_error).setVisibility(8);
                // Starts the slot request only after the detail is bound: the mode 4 instance runs
                // the request and the mode 5 instance renders the list it returns.
                activity.runInBackground(new CustomerDetailTask(activity, 4), new CustomerDetailTask(activity, 5), new ItemFactory(11), true);
                return;
        }
    }

    @Override
    public final void onError(ApiException4 error, String message) {
        int mode = this.mode;
        ChannelCustomerDetailActivity activity = this.activity;
        switch (mode) {
            case 0:
                int unused = ChannelCustomerDetailActivity.DEFAULT_VALUE;
                String mapped = ActivityHelper.mapErrorMessage(activity, error, message);
                // If a detail is already shown, the failure only toasts and keeps the existing
                // content; if there is none, the full error state replaces the content.
                if (activity.detail != null) {
                    activity.showToast(mapped);
                } else {
                    activity.rootView.findViewById(R.id.state_content).setVisibility(8);
                    activity.rootView.findViewById(R.id.state_error).setVisibility(0);
                    ((TextView) activity.rootView.findViewById(R.id.error_message)).setText(mapped);
                    // The back-home button is hidden for a 404 and shown for any other status.
                    activity.rootView.findViewById(R.id.back_home_button).setVisibility(error.status == 404 ? 8 : 0);
                }
                break;
            default:
                activity.busy2 = false;
                activity.showToast(message);
                break;
        }
    }

    @Override
    public final Object execute(DistributorApi api, String baseUrl, String authHeader) throws ApiException4 {
        switch (this.mode) {
            case 4:
                String merchantId = this.activity.merchantId;
                // Requests the customer's live-slots sub-path.
                JSONObject json = api.execute(DistributorApi.buildGetRequest(LiveHelpers.resolveBackendUrl(baseUrl, "api/distributor/customers/" + DistributorApi.validatePathSegment(merchantId) + "/live-slots"), authHeader));
                ArrayList slots = new ArrayList();
                // A missing slots array reaches toJsonObjects as null; each element it returns is
                // then cast to JSONObject.
                ArrayList jsonObjects = ViewUtils.toJsonObjects(json.optJSONArray("slots"));
                int size = jsonObjects.size();
                int index = 0;
                while (index < size) {
                    Object scriptJson = jsonObjects.get(index);
                    index++;
                    JSONObject page = (JSONObject) scriptJson;
                    String poiId = DistributorApi.optStringOrEmpty(page, "id");
                    String channelId = DistributorApi.optStringOrEmpty(page, "kind");
                    String keyword = DistributorApi.optStringOrEmpty(page, "title");
                    boolean enabled = page.optBoolean("isLive", false);
                    DistributorApi.optNullableString(page, "lastLiveAt");
                    DistributorApi.optNullableString(page, "liveDetail");
                    String label = DistributorApi.optNullableString(page, "liveDetailLabel");
                    String sessionText = DistributorApi.optNullableString(page, "liveDetailTone");
                    JSONObject hero = page.optJSONObject("script");
                    InteractionInsert billing = null;
                    if (hero != null) {
                        // A negative charCount is clamped to 0. A missing script object leaves the
                        // slot's script null, which the row binding shows with the no-script meta.
                        long usedCardCount = Math.max(0L, hero.optLong("charCount", 0L));
                        DistributorApi.optNullableString(hero, "savedAt");
                        hero.optLong("version", 0L);
                        billing = new InteractionInsert(0, usedCardCount);
                    }
                    slots.add(new LiveSlot(poiId, channelId, keyword, enabled, label, sessionText, billing, DistributorApi.optNullableString(page, "origin")));
                }
                // Returned unmodifiable, so the mode 5 callback receives a read-only list.
                return Collections.unmodifiableList(slots);
            default:
                String merchantId2 = this.activity.merchantId;
                // Requests the customer resource itself, which carries both the account fields and
                // its sessions.
                JSONObject response = api.execute(DistributorApi.buildGetRequest(LiveHelpers.resolveBackendUrl(baseUrl, "api/distributor/customers/" + DistributorApi.validatePathSegment(merchantId2)), authHeader));
                ArrayList sessions = new ArrayList();
                JSONArray sessionsArray = response.optJSONArray("sessions");
                // A missing sessions array yields an empty list, and entries that are not objects
                // are skipped.
                for (int i = 0; sessionsArray != null && i < sessionsArray.length(); i++) {
                    JSONObject payload = sessionsArray.optJSONObject(i);
                    if (payload != null) {
                        String url = DistributorApi.optStringOrEmpty(payload, "sessionId");
                        String title = DistributorApi.optStringOrEmpty(payload, "startedAt");
                        // durationSeconds may be null, while billedSeconds defaults to 0 and is
                        // clamped so it is never negative.
                        Long kind = DistributorApi.optLongOrNull(payload, "durationSeconds");
                        long keyword = Math.max(0L, payload.optLong("billedSeconds", 0L));
                        String detailLabel = DistributorApi.optStringOrEmpty(payload, "state");
                        DistributorApi.optNullableString(payload, "detail");
                        String sessionText = DistributorApi.optNullableString(payload, "detailLabel");
                        String channelId = DistributorApi.optNullableString(payload, "detailTone");
                        DistributorApi.optNullableString(payload, "liveSlotId");
                        sessions.add(new ConfigSnapshot(url, title, kind, keyword, detailLabel, sessionText, channelId, DistributorApi.optNullableString(payload, "liveSlotTitle")));
                    }
                }
                // Account fields come from AccountInfo2.fromJson over the whole response;
                // activatedAt is read separately and may be null.
                return new CustomerDetail(AccountInfo2.fromJson(response), DistributorApi.optNullableString(response, "activatedAt"), sessions);
        }
    }
}
