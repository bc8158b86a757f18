/*
 * Shows the live slot list for the backend address resolved when the view is created. Cached JSON
 * is rendered at once, and refresh then submits background fetches to a single-thread executor.
 * renderState turns a DecodedSlotsPayload into an alert card, a processing card, an optional
 * selected-candidate card and one inflated row per remaining slot, each row with click listeners
 * that carry its slot. Two main-thread timers share mainHandler: a 1-second refresh timer while a
 * candidate exists, and a 6-second poll while work is in progress. Each timer has a flag so only
 * one post is pending, and pause, hide and view destruction clear both.
 */
package app.live;

import auth.ErrorCodes;

import android.os.Bundle;
import app.util.EnumOrdinals;
import androidx.fragment.app.Fragment;
import okhttp3.OkHttpClient;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dispatch.DispatchRunnable;
import com.obtaza.ailive.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class LiveSlotsFragment extends Fragment implements Refreshable {
    /**
     * The shared default client from HttpClientFactory, also handed to ApiClient3; onDestroyView
     * passes it to ActivityHelper.shutdownClient.
     */
    public OkHttpClient storage;
    public RuntimeStore ignoreList;
    public CommercialCredentialStore sessionStore;
    public DraftRecoveryStore cacheStore;
    public ApiClient3 slotRepository;
    /**
     * Created in onViewCreated as a single-thread executor, so submitted tasks run one after
     * another. Every submit site checks that it is non-null and not shut down.
     */
    public ExecutorService executor;
    /**
     * The slot sheet that is currently open; showSlotDialog opens nothing while this is non-null.
     */
    public Dialog sheetDialog;
    public View contentView;
    public View alertCard;
    public View processingCard;
    public TextView countText;
    public View selectedCard;
    public LinearLayout slotList;
    public View emptyView;
    public View loadingView;
    public TextView hintText;
    /**
     * The merchant from the credential store, reloaded on each refresh. Its method value is sent
     * as the merchant with each background task.
     */
    public RequestBuilder session;
    /**
     * The query key for the cached slot list, built from liveId, the username and the merchant.
     * refresh rebuilds it from the current credentials.
     */
    public MessageText slotQuery;
    public boolean subscribed;
    /**
     * The last payload rendered. scheduleRefresh, bindAlertCard, bindProcessingState and
     * showSlotDialog read it.
     */
    public DecodedSlotsPayload pageState;
    /**
     * While true, showSlotDialog returns without opening a sheet.
     */
    public boolean dialogSuppressed;
    /**
     * Holds the normalized result of MainActivity.resolveBackendUrl. While it is empty, isReady is
     * false and refresh skips the status fetch.
     */
    public String liveId = "";
    /**
     * Incremented before each slot-list request and on view destruction. The value at submit time
     * is handed to BackgroundTask2.
     */
    public int requestSeq;
    /**
     * Set just before requestSync submits a task; while it is true, requestSync submits nothing
     * further.
     */
    public boolean refreshRunning;
    /**
     * The JSON text most recently rendered from the cache; it is set only after the parse and
     * render succeed.
     */
    public String lastJson;
    public boolean fetchStarted;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 1000 ms ahead by scheduleRefresh and removed by cancelRefresh; refreshScheduled
     * tracks whether a post is pending.
     */
    public final DeferredUiRunnable refreshRunnable = new DeferredUiRunnable(this, 0);
    public LinkImportConfig liveStatus = LinkImportConfig.DEFAULT;
    /**
     * Maps an import state id to a known progress value for bindAlertCard. An id with no entry is
     * shown with progress -1 and, once that state is "ready", triggers one fetch.
     */
    public final HashMap tagPositions = new HashMap<>();
    /**
     * Ids already submitted for a progress fetch; HashSet.add returning false stops a repeat
     * submission.
     */
    public final HashSet requestedKeys = new HashSet<>();
    public boolean refreshScheduled;
    /**
     * Read once in onViewCreated from ActivityHelper.isScriptEnabled. When it is false, the
     * processing card stays hidden and a "processing" message never schedules a poll.
     */
    public boolean processingEnabled;
    public boolean pollScheduled;
    /**
     * Posted 6000 ms ahead by schedulePoll; pollScheduled tracks whether a post is pending.
     */
    public final DeferredUiRunnable pollRunnable = new DeferredUiRunnable(this, 1);

    @Override
    public final void onDestroyView() {
        // Both timers are stopped before the views are nulled, so no pending post runs against a
        // torn-down view.
        this.cancelRefresh();
        this.pollScheduled = false;
        this.mainHandler.removeCallbacks((Runnable) this.pollRunnable);
        // After this increment, any sequence number already handed to a BackgroundTask2 no longer
        // equals requestSeq.
        ++this.requestSeq;
        this.dismissSheet();
        ActivityHelper.shutdownClient(this.storage);
        ExecutorService executor = this.executor;
        if (executor != null) {
            // shutdownNow interrupts a running task and drops queued ones. Later submit sites see
            // isShutdown() and skip.
            executor.shutdownNow();
        }

        // With these fields null, renderState, bindAlertCard and bindProcessingState return early
        // if they are called after this point.
        this.contentView = null;
        this.alertCard = null;
        this.processingCard = null;
        this.countText = null;
        this.selectedCard = null;
        this.slotList = null;
        this.emptyView = null;
        this.loadingView = null;
        this.hintText = null;
        super.onDestroyView();
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        // Hiding stops both timers. Showing again restarts only the refresh timer; the poll
        // restarts the next time bindAlertCard or bindProcessingState sees work in progress.
        if (hidden) {
            this.cancelRefresh();
            this.pollScheduled = false;
            this.mainHandler.removeCallbacks((Runnable) this.pollRunnable);
        } else {
            this.scheduleRefresh();
        }
    }

    @Override
    public final void onPause() {
        // Same teardown as hiding. scheduleRefresh and schedulePoll also refuse to post while
        // isResumed() is false.
        this.cancelRefresh();
        this.pollScheduled = false;
        this.mainHandler.removeCallbacks((Runnable) this.pollRunnable);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads and restarts the timer only while isHidden() is false. scheduleRefresh also checks isHidden()
        // itself.
        if (!this.isHidden()) {
            this.refresh();
            this.scheduleRefresh();
        }

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        InsetsUtils.bindToolbarInset((ViewGroup) view.findViewById(2131363235), null);
        // liveId must be set first because slotQuery, LinkImportConfig.load and the ActivityHelper
        // checks are keyed by it. sessionStore must also exist before session and slotQuery read
        // from it.
        this.liveId = LiveHelpers.normalizeBaseUrl(((MainActivity) this.requireActivity()).resolveBackendUrl());
        this.sessionStore = new CommercialCredentialStore(this.requireContext());
        this.ignoreList = new RuntimeStore(this.requireContext());
        this.storage = HttpClientFactory.defaultClient;
        this.slotRepository = new ApiClient3(this.storage);
        this.executor = Executors.newSingleThreadExecutor();
        this.cacheStore = DraftRecoveryStore.getInstance(this.requireContext());
        this.session = ((CommercialCredentialStore) this.sessionStore).getMerchant();
        this.slotQuery = new MessageText(this.liveId, ((CommercialCredentialStore) this.sessionStore).getUsername(), (String) this.session.method);
        this.contentView = view.findViewById(2131363236);
        this.alertCard = view.findViewById(2131363222);
        this.processingCard = view.findViewById(2131363201);
        this.countText = (TextView) view.findViewById(2131363217);
        this.selectedCard = view.findViewById(2131363208);
        this.slotList = (LinearLayout) view.findViewById(2131363232);
        this.emptyView = view.findViewById(2131363218);
        this.loadingView = view.findViewById(2131363219);
        this.hintText = (TextView) view.findViewById(2131363221);
        view.findViewById(2131363233).setOnClickListener(new LiveSlotClickListener2(this, 3));
        view.findViewById(2131363220).setOnClickListener(new LiveSlotClickListener2(this, 6));
        view.findViewById(2131363146).setOnClickListener(new LiveSlotClickListener2(this, 7));
        view.findViewById(2131363226).setOnClickListener(new LiveSlotClickListener2(this, 8));
        view.findViewById(2131363225).setOnClickListener(new LiveSlotClickListener2(this, 9));
        this.liveStatus = LinkImportConfig.load(this.requireContext(), this.liveId);
        this.processingEnabled = ActivityHelper.isScriptEnabled(this.requireContext(), this.liveId);
        this.subscribed = ActivityHelper.isScriptFree(this.requireContext(), this.liveId);
        // The empty view shows presence state from the three values just loaded, so this call must
        // follow those loads.
        ViewUtils.bindPresenceRow(this.emptyView, this.liveStatus, this.processingEnabled, this.subscribed, true);
        view.findViewById(2131363136).setOnClickListener(new LiveSlotClickListener2(this, 10));
        this.processingCard.setOnClickListener(new LiveSlotClickListener2(this, 11));
        view.findViewById(2131363202).setOnClickListener(new LiveSlotClickListener2(this, 0));
        view.findViewById(2131363160).setOnClickListener(new LiveSlotClickListener2(this, 1));
        view.findViewById(2131363154).setOnClickListener(new LiveSlotClickListener2(this, 2));
        view.findViewById(2131363210).setOnClickListener(new LiveSlotClickListener2(this, 4));
        view.findViewById(2131363212).setOnClickListener(new LiveSlotClickListener2(this, 5));
        // Runs last because it renders into the views found above and needs cacheStore and
        // slotQuery. No network request starts here; the first fetch comes from onResume calling
        // refresh.
        this.loadCachedSlots();
    }

    /**
     * Builds the alert card from the import state and the locally known progress. It then decides
     * whether the 6-second poll keeps running and, for a ready state with no known progress,
     * submits one DispatchTask2 to fetch it.
     */
    public final void bindAlertCard(OrganizeProgress state) {
        if (this.alertCard != null) {
            Integer tagPosition;
            if (state == null) {
                tagPosition = null;
            } else {
                tagPosition = (Integer) this.tagPositions.get(state.id);
            }

            int progress;
            // -1 means the progress is unknown. ActivityHelper.organizeStatus receives it and may
            // return a model with its own progress, which replaces this value below.
            if (tagPosition == null) {
                progress = -1;
            } else {
                progress = tagPosition;
            }

            OrganizeStatus model = ActivityHelper.organizeStatus(this.requireContext(), state, progress);
            View alertCard = this.alertCard;
            byte visibility;
            // A null model hides the card (8 is View.GONE, 0 is View.VISIBLE) and skips all
            // binding, but the poll and fetch decisions further down still run.
            if (model == null) {
                visibility = 8;
            } else {
                visibility = 0;
            }

            alertCard.setVisibility(visibility);
            boolean emphasis;
            boolean accent;
            TextView subtitleView;
            if (model != null) {
                progress = model.progress;
                Context context = alertCard.getContext();
                // Tone 3 selects the emphasis background and subtitle colour. Tone 2 with kind 2
                // selects the accent action style and a subtitle alpha of 0.85.
                emphasis = model.tone == 3;
                if (model.tone == 2 && model.kind == 2) {
                    accent = true;
                } else {
                    accent = false;
                }

                int backgroundRes;
                if (emphasis) {
                    backgroundRes = 2131230944;
                } else {
                    backgroundRes = 2131231035;
                }

                alertCard.setBackgroundResource(backgroundRes);
                ((TextView) alertCard.findViewById(2131363231)).setText(model.title);
                subtitleView = (TextView) alertCard.findViewById(2131363228);
                subtitleView.setText(model.subtitle);
                int textColorRes;
                if (emphasis) {
                    textColorRes = 2131100690;
                } else {
                    textColorRes = 2131099774;
                }

                subtitleView.setTextColor(context.getColor(textColorRes));
                float alpha;
                if (accent) {
                    alpha = 0.85F;
                } else {
                    alpha = 1.0F;
                }

                subtitleView.setAlpha(alpha);
                alertCard.findViewById(2131363225).setVisibility(model.showAction ? View.VISIBLE : View.GONE);
                TextView actionView = (TextView) alertCard.findViewById(2131363226);
                actionView.setText(model.actionText);
                if (accent) {
                    actionView.setBackgroundResource(2131230976);
                    actionView.setTextColor(context.getColor(2131100587));
                } else {
                    actionView.setBackgroundResource(2131230975);
                    actionView.setTextColor(context.getColor(2131100551));
                }

                LinearLayout progressRow = (LinearLayout) alertCard.findViewById(2131363223);
                progressRow.setVisibility(progress >= 0 ? 0 : 8);
                if (progress >= 0) {
                    View progressBar = alertCard.findViewById(2131363224);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
                    // Clamps progress into 0..100 as the bar's layout weight: 130 becomes 100 and
                    // 42 stays 42. The params are set only when the weight changed, which avoids a
                    // layout pass on every render. A weight of 0 uses INVISIBLE, so the bar keeps
                    // its space.
                    float weight = (float) Math.max(0, Math.min(100, progress));
                    if (params.weight != weight) {
                        params.weight = weight;
                        progressBar.setLayoutParams(params);
                    }

                    progressBar.setVisibility(weight <= 0.0F ? View.INVISIBLE : View.VISIBLE);
                }
            }

            // The poll continues when the model asks for it, or when processing is enabled and the
            // page message is "processing". In every other case the pending poll is removed.
            if (model != null && model.polling) {
                this.schedulePoll();
            } else {
                DecodedSlotsPayload pageState = this.pageState;
                MessageText message;
                if (this.processingEnabled && pageState != null) {
                    message = (MessageText) pageState.message;
                    if (message != null && "processing".equals(message.text)) {
                        this.schedulePoll();
                    } else {
                        this.pollScheduled = false;
                        this.mainHandler.removeCallbacks((Runnable) this.pollRunnable);
                    }
                } else {
                    this.pollScheduled = false;
                    this.mainHandler.removeCallbacks((Runnable) this.pollRunnable);
                }
            }

            // tagPosition is checked here, not progress, so a progress supplied by the model does
            // not stop the fetch. requestedKeys.add returns false for an id already requested, so
            // across renders an id is submitted at most once while it stays in the set.
            if (state != null && "ready".equals(state.state) && tagPosition == null) {
                String tag = state.id;
                if (this.isReady()) {
                    ExecutorService executor = this.executor;
                    if (executor != null && !executor.isShutdown() && this.requestedKeys.add(tag)) {
                        String merchant = (String) this.session.method;
                        String token = ((CommercialCredentialStore) this.sessionStore).getToken();
                        this.executor.execute(new DispatchTask2(this, merchant, token, tag, 12));
                    }
                }
            }

        }
    }

    public final void bindProcessingState(MessageText message) {
        if (this.processingCard != null) {
            // The card shows only when processingEnabled is true and the message text is
            // "processing" or "completed"; a null message hides it.
            boolean eligible = false;
            if (this.processingEnabled && message != null) {
                String pState = message.text;
                if ("processing".equals(pState) || "completed".equals(pState)) {
                    eligible = true;
                }
            }

            View card = this.processingCard;
            byte visibility;
            if (!eligible) {
                visibility = 8;
            } else {
                visibility = 0;
            }

            card.setVisibility(visibility);
            if (eligible) {
                Context context = card.getContext();
                int headRes;
                // headRes works as a flag. 1 means "completed" and selects the completed title,
                // action text and accent style; 0 means "processing".
                if ("completed".equals(message.text)) {
                    headRes = 1;
                } else {
                    headRes = 0;
                }

                ((TextView) card.findViewById(2131363204)).setText(headRes != 0 ? 2131886558 : 2131886560);
                TextView actionView = (TextView) card.findViewById(2131363202);
                actionView.setText(headRes != 0 ? 2131886559 : 2131886562);
                if (headRes != 0) {
                    actionView.setBackgroundResource(2131230976);
                    actionView.setTextColor(context.getColor(2131100587));
                } else {
                    actionView.setBackgroundResource(2131230975);
                    actionView.setTextColor(context.getColor(2131100551));
                }
            }

            // Reads pageState rather than the argument, so it relies on renderState storing the
            // payload first. Unlike bindAlertCard, it only starts the poll and never removes it.
            DecodedSlotsPayload state = this.pageState;
            if (this.processingEnabled && state != null) {
                message = (MessageText) state.message;
                if (message != null && "processing".equals(message.text)) {
                    this.schedulePoll();
                }
            }

            return;
        }
    }

    public final void cancelRefresh() {
        // Clearing the flag lets the next scheduleRefresh post again.
        this.refreshScheduled = false;
        this.mainHandler.removeCallbacks((Runnable) this.refreshRunnable);
    }

    public final AlertDialog buildDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.requireContext());
        builder.setView(view);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // The window background is cleared to transparent so the supplied view's own drawing
        // frames the dialog; getWindow() is null-checked before use.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    public final void dismissSheet() {
        Dialog sheetDialog = this.sheetDialog;
        if (sheetDialog != null && sheetDialog.isShowing()) {
            this.sheetDialog.dismiss();
        }
        // The field is cleared even when the sheet was not showing, which lets showSlotDialog open
        // a new one.
        this.sheetDialog = null;
    }

    public final boolean isReady() {
        RequestBuilder session = this.session;
        // Requires a ready session, a non-empty token and a non-empty liveId. requestSync,
        // requestSlotRefresh and the fetch in bindAlertCard all depend on this check; the status
        // fetch in refresh does not.
        if (session != null && session.isReady() && !((CommercialCredentialStore) this.sessionStore).getToken().isEmpty() && !this.liveId.isEmpty()) {
            return true;
        }
        return false;
    }

    public final void requestSync(String liveId, boolean fullRefresh) {
        if (this.isReady()) {
            ExecutorService executor = this.executor;
            // refreshRunning blocks a second submission until something clears it. The merchant
            // and token are read now, on the calling thread, and passed to ActionRunnable2 with
            // fullRefresh and liveId.
            if (executor != null && !executor.isShutdown() && !this.refreshRunning) {
                this.refreshRunning = true;
                executor.execute(new ActionRunnable2(this, fullRefresh, (String) this.session.method, ((CommercialCredentialStore) this.sessionStore).getToken(), liveId));
            }
        }

    }

    public final boolean isActionAllowed() {
        String merchant;
        RuntimeStore ignoreList = this.ignoreList;
        String liveId = this.liveId;
        RequestBuilder session = this.session;
        // A session that is not ready contributes an empty merchant instead of being read. Only
        // result code 1 from checkSessionRecovery denies the action.
        if (session != null && session.isReady()) {
            merchant = (String) this.session.method;
        } else {
            merchant = "";
        }
        return LiveHelpers.checkSessionRecovery(ignoreList, liveId, merchant, ((CommercialCredentialStore) this.sessionStore).getToken()).code != 1;
    }

    public final void requestSlotRefresh() {
        if (this.isReady()) {
            ExecutorService executor = this.executor;
            if (executor != null && !executor.isShutdown()) {
                // Each call takes a fresh number before submitting. Two quick calls starting from
                // 4 send 5 and 6, and only 6 equals requestSeq afterwards. The merchant, token and
                // query are read at submit time.
                int seq = ++this.requestSeq;
                String merchant = (String) this.session.method;
                String token = ((CommercialCredentialStore) this.sessionStore).getToken();
                MessageText query = this.slotQuery;
                this.executor.execute(new BackgroundTask2(this, merchant, token, seq, query, 2));
            }
        }
    }

    @Override
    public final void refresh() {
        // Does nothing when the view is gone. Otherwise session and slotQuery are rebuilt from the
        // credential store, the cache is rendered at once, and then the network fetch is
        // submitted.
        if (this.getView() != null) {
            this.session = ((CommercialCredentialStore) this.sessionStore).getMerchant();
            this.slotQuery = new MessageText(this.liveId, ((CommercialCredentialStore) this.sessionStore).getUsername(), (String) this.session.method);
            this.loadCachedSlots();
            this.requestSlotRefresh();
            // One status fetch runs at a time; UiUpdateTask clears fetchStarted when it lands. It
            // waits until liveId is known and needs a running executor.
            if (!this.fetchStarted) {
                ExecutorService executor = this.executor;
                if (executor != null && !executor.isShutdown() && !this.liveId.isEmpty()) {
                    this.fetchStarted = true;
                    Context appContext = this.requireContext().getApplicationContext();
                    this.executor.execute(new DispatchRunnable(this, 27, appContext));
                }
            }
        }
    }

    public final void runOnMain(Runnable runnable) {
        Activity activity = this.getActivity();
        // When getActivity() returns null, the runnable is dropped rather than queued.
        if (activity == null) {
            return;
        }
        // The runnable is wrapped in a DispatchRunnable with mode 29 before being handed to
        // runOnUiThread.
        activity.runOnUiThread(new DispatchRunnable(this, 29, runnable));
    }

    public final int startSlotAction(ApiException2 error, String liveId) {
        Context context = this.getContext();
        if (context != null && this.isAdded()) {
            // Two live ids are passed: first the field, then the argument of the same name. The
            // two ActivityFinishRunnable instances, modes 0 and 1, go to
            // ErrorCodes.handleAuthFailure, and its return value is passed back unchanged.
            return ErrorCodes.handleAuthFailure(context, (CommercialCredentialStore) this.sessionStore, this.liveId, error, liveId, new ActivityFinishRunnable(this, 0), new ActivityFinishRunnable(this, 1));
        }
        // Returns 4 when there is no context or isAdded() is false; handleAuthFailure is not called in
        // that case.
        return 4;
    }

    public final void renderState(DecodedSlotsPayload state) {
        List<LiveSlot> slots = (List<LiveSlot>) state.slots;
        // Once the views are nulled, nothing is updated, pageState included. The alert and
        // processing cards are bound before the rows are rebuilt, and removeAllViews drops the
        // previous rows first.
        if (this.slotList != null) {
            this.pageState = state;
            this.loadingView.setVisibility(View.GONE);
            boolean empty = slots.isEmpty();
            this.contentView.setVisibility(empty ? View.GONE : View.VISIBLE);
            this.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            this.slotList.removeAllViews();
            this.bindAlertCard((OrganizeProgress) state.importState);
            this.bindProcessingState((MessageText) state.message);
            CandidateStatus candidateStatus = (CandidateStatus) state.current;
            LiveSlot draftContent = null;
            // The candidate slot is the first slot whose id equals candidateStatus.status. It gets
            // the selected card and is skipped in the row list. If no slot matches, the selected
            // card still shows, with an empty chip list.
            if (candidateStatus != null && candidateStatus.status != null) {
                for (Iterator iterator = slots.iterator(); iterator.hasNext(); ) {
                    LiveSlot slot = (LiveSlot) iterator.next();
                    if (slot.id.equals(candidateStatus.status)) {
                        draftContent = slot;
                        break;
                    }
                }
            }
            // An empty list hides the selected card and stops the refresh timer, even when a
            // candidate is present.
            if (empty) {
                this.selectedCard.setVisibility(View.GONE);
                this.cancelRefresh();
            } else {
                // With a candidate, the count text gets the slot count plus a 1; otherwise it gets
                // only the count. If the candidate matches one of 3 slots, the screen shows one
                // selected card and 2 rows.
                this.countText.setText(candidateStatus == null ? this.getString(2131887467, slots.size()) : this.getString(2131887468, slots.size(), 1));
                // A single timestamp is used for every status text in this pass, so the selected
                // card and all rows agree.
                long currentTime = System.currentTimeMillis();
                if (candidateStatus != null) {
                    this.selectedCard.setVisibility(View.VISIBLE);
                    Context context = this.selectedCard.getContext();
                    // The title prefers the candidate's label, then the matched slot's title, then
                    // an empty string.
                    String selectedCardTitle = candidateStatus.label != null ? candidateStatus.label : (draftContent != null ? draftContent.title : "");
                    ((TextView) this.selectedCard.findViewById(2131363214)).setText(selectedCardTitle);
                    ((TextView) this.selectedCard.findViewById(2131363213)).setText(this.selectedCard.getContext().getString(2131887276, LiveHelpers.formatElapsedClock(currentTime, candidateStatus.reason)));
                    LiveHelpers.fillChipList((LinearLayout) this.selectedCard.findViewById(2131363215), null,
                            draftContent == null ? Collections.EMPTY_LIST : DueTimeFormatter.buildLabels(context, draftContent), true);
                    // Keeps the 1-second timer pending while a candidate is shown; the else branch
                    // cancels it.
                    this.scheduleRefresh();
                } else {
                    this.selectedCard.setVisibility(View.GONE);
                    this.cancelRefresh();
                }
                for (LiveSlot slot : slots) {
                    if (draftContent != null && draftContent.id.equals(slot.id)) {
                        continue;
                    }
                    LinearLayout slotRowParent = this.slotList;
                    View slotRow = LayoutInflater.from(slotRowParent.getContext()).inflate(2131558528, slotRowParent, false);
                    boolean hasCandidate = candidateStatus != null;
                    boolean materialsIncomplete;
                    Context context = slotRow.getContext();
                    String status = slot.status;
                    String nextBroadcastStatus = slot.source;
                    // Both statuses count as incomplete materials: the row gets the alternate
                    // background and shows the warning view.
                    if ("materials_incomplete".equals(status) || "script_empty".equals(status)) {
                        materialsIncomplete = true;
                    } else {
                        materialsIncomplete = false;
                    }
                    slotRow.setBackgroundResource(materialsIncomplete ? 2131230969 : 2131230968);
                    ((ImageView) slotRow.findViewById(2131363123)).setImageResource(ActivityHelper.kindIconRes(slot.kind, nextBroadcastStatus));
                    ((TextView) slotRow.findViewById(2131363130)).setText(slot.title);
                    slotRow.findViewById(2131363129).setVisibility(materialsIncomplete ? View.VISIBLE : View.GONE);
                    ((TextView) slotRow.findViewById(2131363126)).setText(DueTimeFormatter.describeStatus(context, slot, currentTime));
                    LiveHelpers.fillChipList((LinearLayout) slotRow.findViewById(2131363134), slotRow.findViewById(2131363133), DueTimeFormatter.buildLabels(context, slot), false);
                    ResultCode tagStyle;
                    TextView outlineTimeView = (TextView) slotRow.findViewById(2131363125);
                    // The outline chip checks in order: a "pasted_script" source first, then a
                    // positive count with hasCount set, then the default text. A count of 0 falls
                    // through to the default.
                    if ("pasted_script".equals(nextBroadcastStatus)) {
                        tagStyle = new ResultCode(context.getString(2131887359), 1);
                    } else if (slot.hasCount && slot.count > 0) {
                        tagStyle = new ResultCode(context.getString(2131887361, slot.count), 1);
                    } else {
                        tagStyle = new ResultCode(context.getString(2131887360), 1);
                    }
                    LiveHelpers.bindStatusChip(outlineTimeView, tagStyle);
                    // The status chip checks in order: locked or "candidate_pending" gives style
                    // 2, then "generating" gives style 1, then a known progress shows its value,
                    // and anything else gives style 3.
                    LiveHelpers.bindStatusChip((TextView) slotRow.findViewById(2131363128), slot.locked || "candidate_pending".equals(status) ? new ResultCode(context.getString(2131887362), 2) : ("generating".equals(status) ? new ResultCode(context.getString(2131887364), 1) : (slot.progressKnown ? new ResultCode(context.getString(2131887363, slot.progress), 1) : new ResultCode(context.getString(2131887365), 3))));
                    TripleInt badgeSpec = DueTimeFormatter.resolveBadge(slot, hasCandidate);
                    TextView statusBadge = (TextView) slotRow.findViewById(2131363122);
                    statusBadge.setText(badgeSpec.first);
                    // The badge colours follow the ordinal of badgeSpec.second: ordinals 1 and 2
                    // have their own styles, and every other ordinal takes the accent style.
                    switch (EnumOrdinals.ordinal(badgeSpec.second)) {
                        case 1: {
                            statusBadge.setBackgroundResource(2131230975);
                            statusBadge.setTextColor(context.getColor(2131100551));
                            break;
                        }
                        case 2: {
                            statusBadge.setBackgroundResource(2131230973);
                            statusBadge.setTextColor(context.getColor(2131099792));
                            break;
                        }
                        default: {
                            statusBadge.setBackgroundResource(2131230976);
                            statusBadge.setTextColor(context.getColor(2131100587));
                        }
                    }
                    // requireActivity is cast to AppCompatActivity for each row and handed to the
                    // script and badge listeners. Those listeners also receive candidateShown as
                    // it was when this row was built.
                    AppCompatActivity host = (AppCompatActivity) this.requireActivity();
                    boolean candidateShown = candidateStatus != null;
                    slotRow.findViewById(2131363127).setOnClickListener(new ActionClickListener3(this, slot, 0));
                    slotRow.findViewById(2131363125).setOnClickListener(new ScriptClickListener(this, host, slot, candidateShown, 0));
                    slotRow.findViewById(2131363128).setOnClickListener(new ScriptClickListener(this, host, slot, candidateShown, 1));
                    TripleInt badge = DueTimeFormatter.resolveBadge(slot, candidateShown);
                    slotRow.findViewById(2131363122).setOnClickListener(new LinkImportDialogClickListener(this, badge, host, slot, candidateStatus, candidateShown));
                    this.slotList.addView(slotRow);
                }
            }
        }
    }

    public final void loadCachedSlots() {
        // Needs both cacheStore and slotQuery, which onViewCreated sets; a missing cache entry
        // leaves the current UI unchanged.
        if (this.cacheStore != null && this.slotQuery != null) {
            DistributorInfo cached = this.cacheStore.readCache(this.slotQuery, "live-slots.list.v1");
            if (cached != null) {
                try {
                    String cachedJson = cached.key;
                    DecodedSlotsPayload state = ApiClient3.parseSlots(cachedJson);
                    this.renderState(state);
                    this.lastJson = cachedJson;
                } catch (JSONException error) {
                    // A parse failure evicts the entry under the same query and key, and lastJson
                    // keeps its previous value.
                    this.cacheStore.evictEntry(this.slotQuery, "live-slots.list.v1");
                }
            }
        }
    }

    public final void scheduleRefresh() {
        DecodedSlotsPayload pageState = this.pageState;
        // Runs only while a candidate exists, isResumed() is true and isHidden() is false. The flag keeps a
        // single post pending.
        if (this.refreshScheduled || pageState == null || pageState.current == null || !this.isResumed() || this.isHidden()) {
            return;
        }
        this.refreshScheduled = true;
        this.mainHandler.postDelayed((Runnable) this.refreshRunnable, 1000L);
    }

    public final void schedulePoll() {
        // Unlike scheduleRefresh, this does not look at pageState; callers decide whether work is
        // in progress. The 6000 ms post stays pending until it runs or a teardown path removes it.
        if (this.pollScheduled || !this.isResumed() || this.isHidden()) {
            return;
        }
        this.pollScheduled = true;
        this.mainHandler.postDelayed((Runnable) this.pollRunnable, 6000L);
    }

    public final void showSlotDialog(LiveSlot slot) {
        String slotId = slot.id;
        // Opens one sheet at a time: it returns while a sheet is tracked or dialogs are
        // suppressed, so sheetDialog must be cleared before another sheet can open.
        if (this.sheetDialog == null && !this.dialogSuppressed) {
            DecodedSlotsPayload pageState = this.pageState;
            View content = LayoutInflater.from((Context) this.requireContext()).inflate(2131558612, null, false);
            CandidateStatus candidate;
            String subtitle;
            // For the current candidate, the subtitle shows the elapsed clock instead of the
            // slot's status text.
            if (pageState != null && (candidate = (CandidateStatus) pageState.current) != null && slotId.equals(candidate.status)) {
                subtitle = this.getString(2131887276, LiveHelpers.formatElapsedClock(System.currentTimeMillis(), candidate.reason));
            } else {
                subtitle = DueTimeFormatter.describeStatus(this.requireContext(), slot, System.currentTimeMillis());
            }

            // disabledMessageRes records why the action is blocked, and 0 means enabled. An
            // unavailable slot or the current candidate gets one message; a "generating" slot or
            // the slot named by the fallback message gets the other.
            int disabledMessageRes;
            if (!slot.isUnavailable()) {
                CandidateStatus currentCandidate;
                if (pageState != null && (currentCandidate = (CandidateStatus) pageState.current) != null && slotId.equals(currentCandidate.status)) {
                    disabledMessageRes = 2131887395;
                } else if (!"generating".equals(slot.status)) {
                    if (pageState != null) {
                        MessageText fallback = (MessageText) pageState.fallbackMessage;
                        if (fallback != null && slotId.equals(fallback.text)) {
                            disabledMessageRes = 2131887394;
                        } else {
                            disabledMessageRes = 0;
                        }
                    } else {
                        disabledMessageRes = 0;
                    }
                } else {
                    disabledMessageRes = 2131887394;
                }
            } else {
                disabledMessageRes = 2131887395;
            }

            Context context = content.getContext();
            ((TextView) content.findViewById(2131363189)).setText(slot.title);
            ((TextView) content.findViewById(2131363188)).setText(subtitle);
            boolean enabled = disabledMessageRes == 0;
            View actionRow = content.findViewById(2131363180);
            actionRow.setEnabled(enabled);
            actionRow.setClickable(enabled);
            ImageView imageView = (ImageView) content.findViewById(2131363181);
            imageView.setBackgroundResource(enabled ? 2131231013 : 2131231014);
            imageView.setImageResource(enabled ? 2131230994 : 2131230993);
            TextView textView = (TextView) content.findViewById(2131363184);
            TextView secondTextView = (TextView) content.findViewById(2131363182);
            int secondColorRes = enabled ? 2131100576 : 2131099817;
            textView.setTextColor(context.getColor(enabled ? 2131100575 : 2131099817));
            secondTextView.setTextColor(context.getColor(secondColorRes));
            secondTextView.setText(enabled ? 2131887393 : disabledMessageRes);
            CancelableDialog sheet = ViewUtils.createBottomSheet(this.requireContext(), content);
            sheet.setCancelable(true);
            content.findViewById(2131363175).setOnClickListener(new ActionClickListener3(this, slot, 1));
            // The action listener is attached only when the action is enabled, on top of the
            // setEnabled and setClickable calls above.
            if (disabledMessageRes == 0) {
                content.findViewById(2131363180).setOnClickListener(new ActionClickListener3(this, slot, 2));
            }
            content.findViewById(2131363174).setOnClickListener(new DialogDismissListener(sheet, 2));
            // sheetDialog is set before show(), so a second tap while the sheet opens finds it
            // non-null. DismissClearer receives the same sheet instance.
            this.sheetDialog = sheet;
            sheet.setOnDismissListener(new DismissClearer(this, sheet, 5));
            sheet.show();
        }
    }

    public final void showToast(String text) {
        Context context = this.getContext();
        if (context != null) {
            // 0 is Toast.LENGTH_SHORT. The toast is dropped when getContext() returns null.
            Toast.makeText(context, text, 0).show();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // container only supplies the layout params.
        return inflater.inflate(2131558496, container, false);
    }
}
