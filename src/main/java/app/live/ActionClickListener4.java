/*
 * Turns a click into one of many unrelated screen actions, chosen by an integer code fixed when
 * the listener is built. The actions include closing dialogs and finishing or navigating, copying
 * text to the clipboard, opening channel detail screens with id extras, switching filters and
 * selections, and starting background work on executors. The host and data fields are untyped, and
 * each case casts them to the pair of types it expects, so the creator must pass the pair that
 * matches its code or onClick throws ClassCastException. The listener keeps no state of its own
 * between clicks. Every change lands on the host objects, several of which keep busy or generating
 * flags that make repeat clicks do nothing.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dispatch.DispatchRunnable;
import okhttp3.OkHttpClient;
import app.common.RowCallback;
import app.sheet.SheetAnimator;
import com.obtaza.ailive.AiScriptActivity;
import com.obtaza.ailive.AssistantForegroundService;
import com.obtaza.ailive.AuthorizationGuideActivity;
import com.obtaza.ailive.BroadcastConfigActivity;
import com.obtaza.ailive.ChannelAdminActivity;
import com.obtaza.ailive.ChannelBroadcastActivity;
import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.ChannelIssueCodesActivity;
import com.obtaza.ailive.ChannelLiveSessionsActivity;
import com.obtaza.ailive.ChannelSlotDetailActivity;
import com.obtaza.ailive.DeregisterActivity;
import com.obtaza.ailive.IgnoreListActivity;
import com.obtaza.ailive.LinkImportPasteActivity;
import com.obtaza.ailive.LinkImportPickActivity;
import com.obtaza.ailive.LoginActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.StoreInfoActivity;
import com.obtaza.ailive.VoiceCloneActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ActionClickListener4 implements View.OnClickListener {
    /**
     * Picks the branch in onClick. Values 0 to 27 each have their own case, and every other value,
     * negatives included, runs the default voice-slot branch.
     */
    public final int action;
    /**
     * Second half of the pair each case casts, usually the clicked item, dialog, view or filter
     * string.
     */
    public final Object data;
    /**
     * Usually the activity, fragment or callback object that owns the clicked view; each case
     * casts it to its own type.
     */
    public final Object host;

    /**
     * Stores the three values as given; the action code is not checked here, only matched by the
     * switch at click time.
     */
    public ActionClickListener4(Object host, int action, Object data) {
        this.action = action;
        this.host = host;
        this.data = data;
    }

    /**
     * Puts the dialog into data and the runnable into host, which is the layout cases 17 and 18
     * read when they dismiss data and then run host.
     */
    public ActionClickListener4(AlertDialog alertDialog, Runnable runnable, int action) {
        this.action = action;
        this.data = alertDialog;
        this.host = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Scratch values shared by several cases. text stays empty unless case 6 finds a note or
        // case 25 finds non-blank input, matched is only set by case 21, and needsRequest only by
        // case 1.
        String text = "";
        ScriptInfo matched = null;
        int needsRequest = 0;
        Object data = this.data;
        Object host = this.host;
        switch (this.action) {
            case 0:
                AiScriptActivity aiScriptActivity = (AiScriptActivity) host;
                AlertDialog dialog = (AlertDialog) data;
                int DEFAULT_MODE = AiScriptActivity.DEFAULT_MODE;
                // The order is dismiss, raise finishing, save, then finish. The flag is raised
                // before saveCandidate runs, so anything that reads it during the save already
                // sees the screen as closing.
                dialog.dismiss();
                aiScriptActivity.finishing = true;
                aiScriptActivity.saveCandidate();
                aiScriptActivity.finish();
                return;
            case 1:
                BroadcastConfigActivity broadcastConfigActivity = (BroadcastConfigActivity) host;
                SlotEntry slotEntry = (SlotEntry) data;
                int entryForModel = BroadcastConfigActivity.DEFAULT_MODE;
                // Routes by the slot entry's index: 1 calls handlePrimaryEntry, 2 handles battery
                // or auto-start access, 3 opens the authorization guide, 4 and 5 open role setup,
                // and any other index, including 0, opens the main screen with the tab extra set
                // to slots.
                int index = slotEntry.index;
                if (index != 1) {
                    if (index == 2) {
                        // In the new access flow, access is requested only when the
                        // battery-optimization request returns 3; any other result ends the click.
                        if (broadcastConfigActivity.isNewAccessFlow()) {
                            if (ActivityHelper.requestIgnoreBatteryOptimizations(broadcastConfigActivity) == 3) {
                                broadcastConfigActivity.requestAccess();
                            }
                        } else {
                            String manufacturer = Build.MANUFACTURER;
                            String brand = Build.BRAND;
                            // Starts at 3 so that, unless detectVendor returns 1, no request
                            // follows. For example, vendor 1 with an auto-start status of 2 and
                            // openAutoStartSettings returning false sets needsRequest to 1, and
                            // requestAccess runs; if the settings screen opens, nothing more
                            // happens.
                            int accessStatus = 3;
                            if (ActivityHelper.detectVendor() == 1) {
                                accessStatus = ActivityHelper.checkAutoStartPermission(broadcastConfigActivity, 1);
                            }
                            if (accessStatus == 2 && !ActivityHelper.openAutoStartSettings(broadcastConfigActivity, 1)) {
                                needsRequest = 1;
                            }
                            if (needsRequest != 0) {
                                broadcastConfigActivity.requestAccess();
                            }
                        }
                    } else if (index == 3) {
                        broadcastConfigActivity.startActivity(new Intent(broadcastConfigActivity, AuthorizationGuideActivity.class));
                    } else if (index == 4 || index == 5) {
                        // Index 5 maps to the role name assistant and index 4 to host.
                        broadcastConfigActivity.openRoleSetup(index == 5 ? "assistant" : "host");
                    } else {
                        broadcastConfigActivity.startActivity(new Intent(broadcastConfigActivity, MainActivity.class).addFlags(603979776).putExtra("com.obtaza.ailive.extra.SELECT_TAB", "slots"));
                    }
                } else {
                    broadcastConfigActivity.handlePrimaryEntry();
                }
                return;
            case 2:
                Context clipboardContext = (Activity) host;
                String clipText = (String) data;
                // Null or empty text copies nothing and shows no toast. The copy and its toast
                // also need the clipboard lookup to return a ClipboardManager, so any other result
                // is skipped without a message.
                if (clipText != null && !clipText.isEmpty()) {
                    Object systemService = clipboardContext.getSystemService("clipboard");
                    if (systemService instanceof ClipboardManager) {
                        ((ClipboardManager) systemService).setPrimaryClip(ClipData.newPlainText(clipboardContext.getString(2131886108), clipText));
                        Toast.makeText(clipboardContext, 2131886109, 0).show();
                    }
                }
                return;
            case 3:
                ChannelAdminActivity channelAdminActivity = (ChannelAdminActivity) host;
                String channelFilter = (String) data;
                int defaultFilter = ChannelAdminActivity.DEFAULT_FILTER;
                // Passes the filter string from data through unchanged as the customers screen's
                // channel filter extra.
                channelAdminActivity.startActivity(channelAdminActivity.createIntent(ChannelCustomersActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_FILTER", channelFilter));
                return;
            case 4:
                BaseAssistantActivity baseAssistantActivity = (BaseAssistantActivity) host;
                AlertDialog dialog2 = (AlertDialog) data;
                // The dialog is closed first, then the main activity is brought forward on its
                // profile tab, and this screen finishes last.
                dialog2.dismiss();
                baseAssistantActivity.startActivity(new Intent(baseAssistantActivity, MainActivity.class).putExtra("com.obtaza.ailive.extra.SELECT_TAB", "profile").addFlags(603979776));
                baseAssistantActivity.finish();
                return;
            case 5:
                ChannelCustomersConsumer channelCustomersConsumer = (ChannelCustomersConsumer) host;
                AccountInfo2 accountInfo2 = (AccountInfo2) data;
                ChannelCustomersActivity channelCustomersActivity = channelCustomersConsumer.activity;
                int currentCustomers = ChannelCustomersActivity.defaultValue;
                // The customer detail screen is keyed only by the clicked account's merchantId.
                channelCustomersActivity.startActivity(channelCustomersActivity.createIntent(ChannelCustomerDetailActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_MERCHANT_ID", accountInfo2.merchantId));
                return;
            case 6:
                ChannelCodeCallbacks channelCodeCallbacks = (ChannelCodeCallbacks) host;
                ChannelCode channelCode = (ChannelCode) data;
                ChannelCodesActivity channelCodesActivity = channelCodeCallbacks.activity;
                int DEFAULT_VIEW_MODE_FOR_STATUS = ChannelCodesActivity.DEFAULT_VIEW_MODE;
                // The detail sheet opens only for a code whose status is exactly unused, only
                // while no sheet is held in loadingDialog, and only when hasMore is false. Any
                // other click does nothing, and a null status fails the equals check without
                // throwing.
                if ("unused".equals(channelCode.status) && channelCodesActivity.loadingDialog == null && !channelCodesActivity.hasMore) {
                    View inflate = LayoutInflater.from(channelCodesActivity).inflate(2131558606, (ViewGroup) null, false);
                    Context context = inflate.getContext();
                    // Fallback text shown for a missing created or used time and for a blank note.
                    String unsetText = context.getString(2131888153);
                    ((TextView) inflate.findViewById(2131362197)).setText(channelCode.code);
                    ((TextView) inflate.findViewById(2131362194)).setText(context.getString(2131886345, LiveHelpers.formatGrouped(channelCode.quota)));
                    ((TextView) inflate.findViewById(2131362210)).setText(LiveHelpers.formatDuration(context, channelCode.duration));
                    ((TextView) inflate.findViewById(2131362205)).setText(LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(channelCode.createdAt), unsetText));
                    ((TextView) inflate.findViewById(2131362199)).setText(LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(channelCode.usedAt), unsetText));
                    // A null note leaves text empty, and a note of only whitespace trims to empty,
                    // so both show unsetText; otherwise the trimmed note is shown.
                    String note = channelCode.note;
                    if (note != null) {
                        text = note.trim();
                    }
                    ((TextView) inflate.findViewById(2131362202)).setText(text.isEmpty() ? unsetText : text);
                    CancelableDialog createBottomSheet = ViewUtils.createBottomSheet(channelCodesActivity, inflate);
                    createBottomSheet.setCancelable(true);
                    // The copy button reuses this listener with action 9, which copies the code
                    // and shows a confirmation toast.
                    inflate.findViewById(2131362198).setOnClickListener(new ActionClickListener4(channelCodesActivity, 9, channelCode));
                    inflate.findViewById(2131362216).setOnClickListener(new ClickHandler(channelCodesActivity, createBottomSheet, channelCode, 1));
                    // The sheet is stored before show, so the loadingDialog guard above stops a
                    // second click from opening another sheet on top. DismissClearer receives the
                    // same activity and sheet.
                    channelCodesActivity.loadingDialog = createBottomSheet;
                    createBottomSheet.setOnDismissListener(new DismissClearer(channelCodesActivity, createBottomSheet, 1));
                    createBottomSheet.show();
                    return;
                }
                return;
            case 7:
                CustomerDetailTask customerDetailTask = (CustomerDetailTask) host;
                ConfigSnapshot liveChannelInfo = (ConfigSnapshot) data;
                ChannelCustomerDetailActivity channelCustomerDetailActivity = customerDetailTask.activity;
                String merchantId = channelCustomerDetailActivity.merchantId;
                String sessionId = liveChannelInfo.source;
                int DEFAULT_FILTER = ChannelBroadcastActivity.DEFAULT_FILTER;
                // The merchant comes from the open customer detail page and the session id from
                // the clicked snapshot's source.
                channelCustomerDetailActivity.startActivity(channelCustomerDetailActivity.createIntent(ChannelBroadcastActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_BROADCAST_MERCHANT_ID", merchantId).putExtra("com.obtaza.ailive.extra.CHANNEL_BROADCAST_SESSION_ID", sessionId));
                return;
            case 8:
                ChannelIssueCodesUpdater channelIssueCodesAdapter = (ChannelIssueCodesUpdater) host;
                ChannelCode channelCode2 = (ChannelCode) data;
                ChannelIssueCodesActivity channelIssueCodesActivity = channelIssueCodesAdapter.activity;
                int currentSelection = ChannelIssueCodesActivity.defaultValue;
                // Copies the raw code string and shows the same confirmation string resource that
                // case 9 uses.
                channelIssueCodesActivity.copyAndToast(channelCode2.code, channelIssueCodesActivity.getString(2131886299));
                return;
            case 9:
                ChannelCodesActivity channelCodesActivity2 = (ChannelCodesActivity) host;
                ChannelCode channelCode3 = (ChannelCode) data;
                int DEFAULT_SORT_ASC = ChannelCodesActivity.DEFAULT_VIEW_MODE;
                channelCodesActivity2.copyAndToast(channelCode3.code, channelCodesActivity2.getString(2131886299));
                return;
            case 10:
                ChannelCodesActivity channelCodesActivity3 = (ChannelCodesActivity) host;
                String newStatus = (String) data;
                // The new status becomes the activity's statusFilter and is used to rebind the
                // toolbar status, then the list reloads from page 1. Unlike case 11, this reloads
                // even when the status has not changed.
                String statusFilter = channelCodesActivity3.statusFilter = newStatus;
                ViewUtils.bindCouponStatus(channelCodesActivity3.toolbar, channelCodesActivity3.lastRefreshMillis, channelCodesActivity3.loading, statusFilter);
                channelCodesActivity3.loadCodes(1);
                return;
            case 11:
                ChannelCustomersActivity channelCustomersActivity2 = (ChannelCustomersActivity) host;
                String newFilter = (String) data;
                // Clicking the filter that is already active does nothing. newFilter must be
                // non-null here, or equals throws NullPointerException.
                if (!newFilter.equals(channelCustomersActivity2.filter)) {
                    channelCustomersActivity2.filter = newFilter;
                    ViewUtils.bindQuotaTiles(channelCustomersActivity2.rootView, channelCustomersActivity2.filterTiles, newFilter);
                    channelCustomersActivity2.loadCustomers(1);
                    return;
                }
                return;
            case 12:
                LiveSessionsCallback channelLiveSessionsAdapter = (LiveSessionsCallback) host;
                LiveSession liveSession = (LiveSession) data;
                ChannelLiveSessionsActivity channelLiveSessionsActivity = channelLiveSessionsAdapter.activity;
                int currentSessions = ChannelLiveSessionsActivity.defaultValue;
                String sessionMerchantId = liveSession.merchantId;
                String liveSessionId = liveSession.sessionId;
                int DEFAULT_FILTER2 = ChannelBroadcastActivity.DEFAULT_FILTER;
                // Opens the same broadcast screen as case 7, but both ids come from the clicked
                // live session itself.
                channelLiveSessionsActivity.startActivity(channelLiveSessionsActivity.createIntent(ChannelBroadcastActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_BROADCAST_MERCHANT_ID", sessionMerchantId).putExtra("com.obtaza.ailive.extra.CHANNEL_BROADCAST_SESSION_ID", liveSessionId));
                return;
            case 13:
                CustomerDetailTask customerDetailTask2 = (CustomerDetailTask) host;
                LiveSlot liveSlot = (LiveSlot) data;
                ChannelCustomerDetailActivity channelCustomerDetailActivity2 = customerDetailTask2.activity;
                int detailMode = ChannelCustomerDetailActivity.DEFAULT_MODE;
                // Pairs the current customer's merchantId with the clicked slot's id.
                channelCustomerDetailActivity2.startActivity(channelCustomerDetailActivity2.createIntent(ChannelSlotDetailActivity.class).putExtra("com.obtaza.ailive.extra.CHANNEL_SLOT_MERCHANT_ID", channelCustomerDetailActivity2.merchantId).putExtra("com.obtaza.ailive.extra.CHANNEL_SLOT_ID", liveSlot.id));
                return;
            case 14:
                TextView textView = (TextView) host;
                View moreButton = (View) data;
                // Expand the collapsed text and hide the toggle
                textView.setTag(2131362074, Boolean.TRUE);
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
                moreButton.setVisibility(8);
                return;
            case 15:
                DeregisterActivity deregisterActivity = (DeregisterActivity) host;
                AlertDialog dialog3 = (AlertDialog) data;
                int defaultKey = DeregisterActivity.DEFAULT_MODE;
                // The dialog is closed before submitDeregistration starts the deregistration.
                dialog3.dismiss();
                deregisterActivity.submitDeregistration();
                return;
            case 16:
                IgnoreListLoader confirmImportListener = (IgnoreListLoader) host;
                UpdateInfo updateInfo = (UpdateInfo) data;
                int DEFAULT_MODE2 = IgnoreListActivity.DEFAULT_MODE;
                IgnoreListActivity ignoreListActivity = confirmImportListener.activity;
                // Nothing happens while an import is busy or when the fetcher or pick platform is
                // missing. Otherwise a single-item list is built from the update's kind and
                // release notes, tagged picked.
                if (!ignoreListActivity.busy && ignoreListActivity.fetcher != null && ignoreListActivity.pickPlatform != null) {
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(new ImportParams(updateInfo.kind, updateInfo.releaseNotes, "picked"));
                    Platform ignoreHelper = ignoreListActivity.pickPlatform;
                    DispatchRunnable taskThread = new DispatchRunnable(ignoreListActivity, 20, updateInfo);
                    // busy is set to true before execute, so clicks that arrive while the import
                    // task runs are stopped by the guard above.
                    if (!ignoreListActivity.busy && ignoreListActivity.fetcher != null) {
                        ignoreListActivity.busy = true;
                        ActionRunnable2 importTask = new ActionRunnable2(ignoreListActivity, ignoreHelper, arrayList, taskThread, true, 1);
                        try {
                            ignoreListActivity.executor.execute(importTask);
                        } catch (RejectedExecutionException rejected) {
                            // executor already shut down; the request is dropped
                        }
                    }
                }
                return;
            // Both cases close the dialog before running host on the click thread, so the task
            // starts only after the dialog is gone.
            case 17:
                ((AlertDialog) data).dismiss();
                ((LinkImportTask3) host).run();
                return;
            case 18:
                ((AlertDialog) data).dismiss();
                ((Runnable) host).run();
                return;
            case 19:
                AppCompatActivity baseActivity = (AppCompatActivity) host;
                String contactKey = (String) data;
                String loadingText = baseActivity.getString(2131887089);
                // A cached entry shows the contact dialog at once. On a cache miss, the contact
                // loads asynchronously with a task that carries the same key and loading text.
                DistributorInfo entry = ContactQrCache.findEntry(contactKey);
                if (entry != null) {
                    ContactQrCache.showContactDialog(baseActivity, contactKey, entry, loadingText);
                    return;
                } else {
                    ContactQrCache.loadAsync(baseActivity, contactKey, new AuthorizedRequestTask(baseActivity, contactKey, loadingText, 5));
                    return;
                }
            case 20:
                RowCallback listItem = (RowCallback) host;
                LabeledValue2 labeledValue2 = (LabeledValue2) data;
                LinkImportPasteActivity linkImportPasteActivity = (LinkImportPasteActivity) listItem.owner;
                // Removal is ignored while pasting. Only the first item whose title equals the
                // clicked title is removed, and only a removal draws a new sessionId. The message
                // is cleared and the views refreshed whether or not anything was removed.
                if (!linkImportPasteActivity.pasting) {
                    DouyinLinkMatcher douyinLinkMatcher = linkImportPasteActivity.linkList;
                    String removedKey = labeledValue2.title;
                    ArrayList entries = douyinLinkMatcher.items;
                    // The loop breaks right after remove, so removing by index never shifts a
                    // later element under the loop counter.
                    for (int position = 0; position < entries.size(); position++) {
                        if (((LabeledValue2) entries.get(position)).title.equals(removedKey)) {
                            entries.remove(position);
                            douyinLinkMatcher.sessionId = ImportRepository.newId();
                            break;
                        }
                    }
                    linkImportPasteActivity.message = null;
                    linkImportPasteActivity.messageVisible = false;
                    linkImportPasteActivity.refreshViews();
                    return;
                }
                return;
            case 21:
                CallbackAdapter toggleClickListener = (CallbackAdapter) host;
                ScriptInfo scriptInfo2 = (ScriptInfo) data;
                LinkImportPickActivity linkImportPickActivity = (LinkImportPickActivity) toggleClickListener.target;
                DraftRecoveryStore draftRecoveryStore = (DraftRecoveryStore) toggleClickListener.extra;
                // Toggles selection of a script by title, but only while the pick screen is not
                // busy.
                if (!linkImportPickActivity.busy) {
                    String scriptId = scriptInfo2.title;
                    Set selectedIds = (LinkedHashSet) draftRecoveryStore.secondary;
                    SheetAnimator sheetAnimator = (SheetAnimator) draftRecoveryStore.primary;
                    // A title that is already selected is removed, so a second click deselects it.
                    if (selectedIds.remove(scriptId)) {
                        linkImportPickActivity.refreshViews();
                        return;
                    }
                    // pendingState caps the selection. With a cap of 3 and 3 titles already
                    // selected, a new title shows the limit toast and is not added.
                    if (selectedIds.size() >= sheetAnimator.pendingState) {
                        Toast.makeText(linkImportPickActivity, linkImportPickActivity.getString(2131887161, Integer.valueOf(sheetAnimator.pendingState)), 0).show();
                        return;
                    }
                    // The title must also match a script in the behavior list, and the first match
                    // is taken. With no match, a toast is shown and nothing is added.
                    for (ScriptInfo candidate : (List<ScriptInfo>) sheetAnimator.behavior) {
                        if (candidate.title.equals(scriptId)) {
                            matched = candidate;
                            break;
                        }
                    }
                    if (matched == null) {
                        Toast.makeText(linkImportPickActivity, linkImportPickActivity.getString(2131887161, Integer.valueOf(sheetAnimator.pendingState)), 0).show();
                        return;
                    }
                    // The LinkedHashSet keeps titles in the order they were selected.
                    selectedIds.add(scriptId);
                    linkImportPickActivity.refreshViews();
                    return;
                }
                return;
            case 22:
                LiveSlotsFragment liveSlotsFragment = (LiveSlotsFragment) host;
                ((AlertDialog) data).dismiss();
                // Once the dialog is closed, an allowed action moves the whole task to the
                // background rather than finishing it. Otherwise a toast is shown and the screen
                // stays.
                if (liveSlotsFragment.isActionAllowed()) {
                    liveSlotsFragment.requireActivity().moveTaskToBack(true);
                    return;
                } else {
                    Toast.makeText(liveSlotsFragment.requireContext(), 2131887275, 0).show();
                    return;
                }
            case 23:
                LoginActivity loginActivity = (LoginActivity) host;
                String account = (String) data;
                int DEFAULT_FLAG = LoginActivity.FLAG_NONE;
                // Passes the account string from data unchanged to openRegister.
                loginActivity.openRegister(account);
                return;
            case 24:
                MainActivity mainActivity = (MainActivity) host;
                AlertDialog alertDialog = (AlertDialog) data;
                int RC_NOTIFICATION = MainActivity.DEFAULT_STATE;
                // The logout runs in this order: close the dialog, disable the header action so it
                // cannot be tapped again, wipe the recovery preferences, ask the foreground
                // service to log out, then open login.
                alertDialog.dismiss();
                View logoutButton = mainActivity.headerActionView;
                if (logoutButton != null) {
                    logoutButton.setEnabled(false);
                }
                SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences("reference_script_recovery_store", 0);
                new PlaybackAttemptLedger(9);
                // A null preferences object aborts the logout with IllegalArgumentException before
                // anything is cleared or sent to the service.
                if (sharedPreferences == null) {
                    throw new IllegalArgumentException("Recovery persistence is required.");
                }
                // commit writes synchronously, so the recovery store is already empty when the
                // logout intent goes out.
                sharedPreferences.edit().clear().commit();
                String baseUrl = mainActivity.resolveBackendUrl();
                long[] retryDelays = AssistantForegroundService.RETRY_DELAYS;
                // The service receives the resolved backend URL and login_already_launched set to
                // true, and openLogin(true) follows in this same method.
                mainActivity.startService(new Intent(mainActivity, AssistantForegroundService.class).setAction("com.obtaza.ailive.action.LOGOUT").putExtra("backend_url", baseUrl).putExtra("login_already_launched", true));
                mainActivity.openLogin(true);
                return;
            case 25:
                ReferenceScriptLauncher referenceScriptLauncher = (ReferenceScriptLauncher) host;
                EditText editText = (EditText) data;
                String input;
                // A null Editable becomes an empty string. Blank or whitespace-only input leaves
                // text empty, while any other input is passed on untrimmed.
                if (editText.getText() == null) {
                    input = "";
                } else {
                    input = editText.getText().toString();
                }
                int[] spaceCodePoints = TextFormat.SPACE_CODE_POINTS;
                if (input != null && !input.trim().isEmpty()) {
                    text = input;
                }
                Executor executor = referenceScriptLauncher.executor;
                OkHttpClient httpClient = referenceScriptLauncher.poller;
                // Generation starts only when none is running and both the executor and HTTP
                // client exist. generating is raised and the dialog button disabled before
                // execute, so repeat clicks are ignored.
                if (!referenceScriptLauncher.generating && executor != null && httpClient != null) {
                    referenceScriptLauncher.generating = true;
                    View contentView = referenceScriptLauncher.dialogView;
                    if (contentView != null) {
                        contentView.findViewById(2131363741).setEnabled(false);
                    }
                    // The task gets the HTTP client, the profile's method value, the session token
                    // and the input text.
                    executor.execute(new DeferredTask(referenceScriptLauncher, httpClient, (String) referenceScriptLauncher.profile.method, referenceScriptLauncher.session.getToken(), text, 5));
                    return;
                }
                return;
            case 26:
                StoreInfoActivity storeInfoActivity = (StoreInfoActivity) host;
                View productRow = (View) data;
                // Rows cannot be removed while saving or while live. The row leaves both
                // productRows and its container, the remaining rows are renumbered and the summary
                // refreshed, and hasPendingSave marks the change as unsaved.
                if (!storeInfoActivity.saving && !storeInfoActivity.isLive) {
                    storeInfoActivity.hasPendingSave = true;
                    storeInfoActivity.productRows.remove(productRow);
                    storeInfoActivity.productListContainer.removeView(productRow);
                    storeInfoActivity.renumberProductRows();
                    storeInfoActivity.refreshSummary();
                }
                return;
            case 27:
                VoiceCloneActivity voiceCloneActivity = (VoiceCloneActivity) host;
                View hintView = (TextView) data;
                byte[] sampleAudio = voiceCloneActivity.sampleAudio;
                // Plays only when a sample exists and a player is set. The hint is hidden and any
                // current playback stopped before the sample starts, and a DraftRecoveryStore
                // built from the activity, the hint and code 17 is passed as the second argument
                // to play.
                if (sampleAudio != null && voiceCloneActivity.player != null) {
                    hintView.setVisibility(8);
                    voiceCloneActivity.player.stop();
                    voiceCloneActivity.player.play(sampleAudio, new DraftRecoveryStore(voiceCloneActivity, hintView, 17));
                    return;
                }
                return;
            default:
                VoiceSlotsFragment voiceSlotsFragment = (VoiceSlotsFragment) host;
                NamedItems voiceSlotItem = (NamedItems) data;
                String voiceId = voiceSlotItem.name;
                // A null name, or the group that is already selected, is ignored. Otherwise the
                // new id is stored before renderGroups redraws, so rendering sees the new
                // selection.
                if (voiceId != null && !voiceId.equals(voiceSlotsFragment.selectedGroupId)) {
                    voiceSlotsFragment.selectedGroupId = voiceId;
                    voiceSlotsFragment.renderGroups();
                    return;
                }
                return;
        }
    }
}
