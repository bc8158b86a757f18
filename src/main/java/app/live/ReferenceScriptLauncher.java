/*
 * Shows a bottom sheet for requesting a generated reference script for one live slot. When a
 * generation id arrives, it starts the script screen and closes the screen that asked for it.
 * showGenerateDialog checks for a slot, a ready merchant profile, a token and a backend URL. It
 * then shows the sheet with a cached quota hint and polls the quota on a single-thread executor.
 * openReferenceScript, dismissDialog and shutdownPolling form the exit path: dismiss the sheet,
 * shut the executor down, release the HTTP client later. The session, profile, dialog, poller and
 * executor fields carry state across these steps.
 */
package app.live;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.common.RowCallback;
import com.obtaza.ailive.R;
import com.obtaza.ailive.ReferenceScriptActivity;
import com.obtaza.ailive.StoreInfoActivity;
import okhttp3.OkHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ReferenceScriptLauncher {
    public final Activity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String backendUrl;
    public final String slotId;
    public final String slotTitle;
    public final RowCallback returnTarget;
    public final String generationTag = ApiClient3.newId("ls-gen");
    public CommercialCredentialStore session;
    public RequestBuilder profile;
    public CancelableDialog dialog;
    public View dialogView;
    public OkHttpClient poller;
    public ExecutorService executor;
    /**
     * Cleared when the script screen is opened.
     */
    public boolean generating;

    /**
     * Each call builds a new launcher, so the executor, client and dialog fields belong to a
     * single sheet.
     */
    public static void showGenerateDialog(
            Activity activity,
            String backendUrl,
            String slotId,
            String slotTitle,
            RowCallback returnTarget
    ) {
        new ReferenceScriptLauncher(activity, backendUrl, slotId, slotTitle, returnTarget)
                .showGenerateDialog();
    }

    /**
     * Null slot id and title become "", so slotId.isEmpty() in showGenerateDialog never meets
     * null; the backend URL is normalized through LiveHelpers.
     */
    public ReferenceScriptLauncher(
            Activity activity,
            String backendUrl,
            String slotId,
            String slotTitle,
            RowCallback returnTarget
    ) {
        this.activity = activity;
        this.backendUrl = LiveHelpers.normalizeBaseUrl(backendUrl);
        this.slotId = slotId != null ? slotId : "";
        this.slotTitle = slotTitle != null ? slotTitle : "";
        this.returnTarget = returnTarget;
    }

    /**
     * A missing precondition shows a short toast and returns before any view, executor or client
     * is created, so nothing needs tearing down.
     */
    private void showGenerateDialog() {
        session = new CommercialCredentialStore(activity);
        profile = session.getMerchant();
        if (slotId.isEmpty() || !profile.isReady()
                || session.getToken().isEmpty()
                || backendUrl.isEmpty()) {
            Toast.makeText(activity, 2131888043, Toast.LENGTH_SHORT).show();
            return;
        }

        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_reference_script_generate,
                null,
                false
        );
        // The hint is first set from the cached quota, so the sheet opens with it before the
        // network poll starts.
        applyQuotaHint(view, readCachedFreeQuotaAvailable());

        EditText requirement = view.findViewById(R.id.editReferenceScriptRequirement);
        ViewUtils.tagEditTextOwner(view.findViewById(R.id.buttonStartGenerateReferenceScript), requirement);
        CancelableDialog next = ViewUtils.createBottomSheet(activity, view);
        next.setCancelable(true);
        ViewUtils.wrapWindowCallback(next.getWindow());

        view.findViewById(R.id.buttonStartGenerateReferenceScript)
                .setOnClickListener(new ActionClickListener4(this, 25, requirement));
        next.setOnDismissListener(new DismissClearer(this, next, 7));
        dialog = next;
        dialogView = view;
        // Poller and executor must be set before pollFreeQuotaAvailable, which returns without
        // work if either is null.
        poller = HttpClientFactory.defaultClient;
        executor = Executors.newSingleThreadExecutor();
        next.show();
        pollFreeQuotaAvailable();
    }

    /**
     * True only when a cached quota exists, parses, and has a status that is not activated and has
     * a free generation available. The cache entry is looked up by backend URL, username and
     * profile method, under the "profile.quota.v1" name.
     */
    private boolean readCachedFreeQuotaAvailable() {
        // Any failure while reading the cached quota leaves the hint hidden.
        try {
            DistributorInfo cached = DraftRecoveryStore.getInstance(activity).readCache(
                    new MessageText(backendUrl, session.getUsername(), (String) profile.method),
                    "profile.quota.v1"
            );
            if (cached == null) return false;
            SubscriptionStatus status = (SubscriptionStatus) MerchantQuotaClient.parseQuota(new JSONObject(cached.key)).detail;
            return status != null
                    && status.isNotActivated()
                    && status.isNotActivated()
                    && status.freeGenerationAvailable;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs the quota request as DispatchTask2 with code 18 on the launcher's executor, using the
     * profile method and the session token. After shutdownPolling nulls the executor or client,
     * this does nothing.
     */
    private void pollFreeQuotaAvailable() {
        OkHttpClient client = poller;
        ExecutorService quotaExecutor = executor;
        if (quotaExecutor == null || client == null) return;
        String method = (String) profile.method;
        String account = session.getToken();
        quotaExecutor.execute(new DispatchTask2(this, client,
                method, account, 18));
    }

    /**
     * A finishing activity gets no dialog. The positive button has no listener, so it only closes
     * the notice. Back also closes it, but a touch outside does not.
     */
    public static void showNoticeDialog(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(2131887820);
        builder.setMessage(2131887818);
        builder.setPositiveButton(2131887819, null);
        builder.setCancelable(true);
        Dialog notice = builder.create();
        notice.setCanceledOnTouchOutside(false);
        notice.show();
    }

    /**
     * The pending script is saved and the sheet and polling are torn down before the finishing
     * check, so cleanup happens even when no screen is started.
     */
    public final void openReferenceScript(String generationId, String requirement) {
        generating = false;
        ViewUtils.savePendingScript(
                activity,
                (String) profile.method,
                slotId,
                generationId
        );
        dismissDialog();
        shutdownPolling();
        if (activity.isFinishing()) return;

        activity.startActivity(new Intent(activity, ReferenceScriptActivity.class)
                .putExtra("referenceScriptRequirement", requirement)
                .putExtra("referenceScriptBackendUrl", backendUrl)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_ID", slotId)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_TITLE", slotTitle)
                .putExtra("com.obtaza.ailive.extra.LIVE_SLOT_KIND", "store_product")
                .putExtra("referenceScriptGenerationId", generationId));
        RowCallback callback = returnTarget;
        if (callback != null) {
            // Close the screen that opened the generator once the script screen is started.
            switch (callback.kind) {
                // Kind 9 means the caller is a ReferenceScriptActivity, which is marked closing
                // and finished. Any other kind is cast to StoreInfoActivity, which returns
                // RESULT_OK before finishing.
                case 9: {
                    ReferenceScriptActivity current = (ReferenceScriptActivity) callback.owner;
                    current.closing = true;
                    current.finish();
                    break;
                }
                default: {
                    Activity store = (StoreInfoActivity) callback.owner;
                    store.setResult(Activity.RESULT_OK);
                    store.finish();
                    break;
                }
            }
        }
    }

    /**
     * When a quota is available, shows the hint and gives the requirement field the larger top
     * margin. Otherwise the hint becomes GONE, taking no space, and the normal margin is used;
     * setLayoutParams applies the changed margin.
     */
    public static void applyQuotaHint(View view, boolean available) {
        view.findViewById(R.id.textReferenceScriptGenerateQuotaHint)
                .setVisibility(available ? View.VISIBLE : View.GONE);
        View requirement = view.findViewById(R.id.editReferenceScriptRequirement);
        android.view.ViewGroup.MarginLayoutParams params =
                (android.view.ViewGroup.MarginLayoutParams) requirement.getLayoutParams();
        params.topMargin = view.getResources().getDimensionPixelSize(
                available ? R.dimen.reference_script_generate_sheet_top_with_hint
                        : R.dimen.reference_script_generate_sheet_top
        );
        requirement.setLayoutParams(params);
    }

    /**
     * The fields are cleared before dismiss, so a dismiss listener that runs during dismiss()
     * finds no dialog, and a second call does nothing.
     */
    public final void dismissDialog() {
        CancelableDialog pending = dialog;
        dialog = null;
        dialogView = null;
        if (pending != null && pending.isShowing()) pending.dismiss();
    }

    /**
     * shutdown refuses new quota tasks but lets one already queued finish. Nulling the executor
     * makes later pollFreeQuotaAvailable calls and repeated shutdowns do nothing.
     */
    public final void shutdownPolling() {
        ExecutorService quotaExecutor = executor;
        if (quotaExecutor != null) {
            quotaExecutor.shutdown();
            executor = null;
        }
        OkHttpClient client = poller;
        if (client != null) {
            // Cleared before scheduling, so a repeat call cannot schedule a second close;
            // ConnectionCloser with code 1 runs 30000 ms (30 s) later on the main thread.
            poller = null;
            // The client is released after a delay.
            mainHandler.postDelayed(new ConnectionCloser(client, 1),
                    30000L);
        }
    }
}
