/*
 * A single click listener serving many screens. The int `kind` fixed at construction picks a
 * branch in onClick, and the three Object fields carry that branch's dialog, activity, view or
 * data, cast back to the types the branch expects. Most branches dismiss the dialog holding the
 * clicked view. They then open a follow-up dialog, queue background work, copy text or switch what
 * a screen shows. Branch 1 builds a confirm dialog whose submit button is another instance with
 * kind 2, so a delete takes two clicks. What each field holds differs per kind, so pairing the
 * wrong objects with a kind fails with a ClassCastException at click time.
 */
package app.live;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.livecollector.CollectorHandler;

import com.obtaza.ailive.ChannelCodesActivity;
import com.obtaza.ailive.ChannelCustomerDetailActivity;
import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.LegalPageActivity;
import com.obtaza.ailive.MainActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.StoreInfoActivity;
import com.obtaza.ailive.VoiceSelectionActivity;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;

public final class ClickHandler
        implements android.view.View.OnClickListener {

    /**
     * Selects the onClick branch: 0 to 10 each have their own case, and any other value runs the
     * last branch, the one for VoiceSelectionActivity.
     */
    public final int kind;
    /**
     * The roles of these three fields depend on kind. For example, kind 1 keeps the activity in
     * payload and its dialog in target, while kind 2 swaps those two places.
     */
    public final Object payload;
    public final Object target;
    public final Object argument;


    /**
     * Always builds kind 8, the settlement-dialog button on MainActivity. Here argument is the key
     * saved when the button is clicked.
     */
    public ClickHandler(MainActivity target, String argument, AlertDialog payload) {
        this.kind = 8;
        this.target = target;
        this.argument = argument;
        this.payload = payload;
    }

    /**
     * These overloads differ only in parameter types and order; each stores its values under the
     * same field names. A caller must therefore place each object where the chosen kind's branch
     * reads it.
     */
    public ClickHandler(AppCompatActivity payload, String argument, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
        this.target = target;
    }

    /**
     * Branch 1 uses this overload to make its kind 2 submit listener: the activity goes in target,
     * the confirm dialog in payload and the code in argument.
     */
    public ClickHandler(Object target, AlertDialog payload, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
    }

    public ClickHandler(Object payload, Object target, Object argument, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
        this.argument = argument;
    }


    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0: {
                AlertDialog dialog =
                        (AlertDialog) this.payload;
                // Kind 0 closes the list dialog, then shows the contact dialog for the chosen
                // nickname. The entry is looked up again in ContactQrCache at click time.
                Activity activity = (Activity) target;
                String nickname = (String) argument;
                dialog.dismiss();
                ContactQrCache.showContactDialog(activity, nickname,
                        ContactQrCache.findEntry(nickname), null);
                break;
            }
            case 1: {
                Object[] fmtArgs;
                ChannelCode c;
                ChannelCodesActivity act =
                        (ChannelCodesActivity) this.payload;
                CancelableDialog dlg = (CancelableDialog) target;
                c = (ChannelCode) argument;
                // The options dialog is closed before the confirm dialog opens, so only one of
                // them is on screen.
                dlg.dismiss();
                View d = LayoutInflater.from(act)
                        .inflate(R.layout.dialog_confirm_destructive, null, false);
                Context ctx = d.getContext();
                // formatLiveSummary is called with 1L and the code's duration. Its text and the
                // code's label both go into the title, and boldSequences makes each of them bold
                // wherever it appears.
                String summary = LiveHelpers
                        .formatLiveSummary(ctx, 1L, c.duration);
                String summarize = c.label;
                fmtArgs = new Object[2];
                fmtArgs[0] = summarize;
                fmtArgs[1] = summary;
                String title = ctx.getString(
                        R.string.channel_codes_delete_confirm_title_v2, fmtArgs);
                ViewUtils.setChoiceText(d,
                        ctx.getString(R.string.channel_codes_delete_title_label),
                        SpanHighlighter.boldSequences(title, summarize, summary),
                        ctx.getString(R.string.channel_codes_delete_notice_v2), true);
                AlertDialog.Builder b = new AlertDialog.Builder(act);
                b.setView(d);
                b.setCancelable(true);
                AlertDialog dialog = b.create();
                // getWindow can return null, so the transparent background is set only when a
                // window exists.
                if (dialog.getWindow() != null) {
                    dialog.getWindow()
                            .setBackgroundDrawableResource(android.R.color.transparent);
                }
                d.findViewById(R.id.channel_delete_confirm_cancel)
                        .setOnClickListener(new DismissClickListener(dialog, 3));
                // Submit reuses this class with kind 2, passing the activity, this dialog and the
                // code on to the delete branch.
                d.findViewById(R.id.channel_delete_confirm_submit)
                        .setOnClickListener(
                                new ClickHandler(act, dialog, c, 2));
                dialog.show();
                break;
            }
            case 2: {
                ChannelCode c2;
                ChannelCodesActivity act2 =
                        (ChannelCodesActivity) target;
                AlertDialog dialog2 =
                        (AlertDialog) this.payload;
                c2 = (ChannelCode) argument;
                dialog2.dismiss();
                // `hasMore` is set before the background call and serves as a busy flag here. A
                // second submit while the void request is running does nothing, and this branch
                // never clears the flag.
                if (!act2.hasMore) {
                    act2.hasMore = true;
                    // The request token comes from codeListState for a key built from "void" and
                    // the code id, so each code gets its own key.
                    String key = act2.codeListState
                            .tokenFor(DistributorInfo
                                    .buildKey("void", c2.id));
                    act2.runInBackground(new CallbackAdapter(key, 4, c2),
                            new CodeActionListener(act2,
                                    1),
                            new CodeActionListener(act2,
                                    2), true);
                }
                break;
            }
            case 3: {
                ChannelCustomerDetailActivity act3 =
                        (ChannelCustomerDetailActivity) this.payload;
                // Kind 3 reads the mobile number from argument and the second detail value from
                // target.
                String mobile = (String) argument;
                String name = (String) target;
                StringBuilder sb = new StringBuilder();

                String start = act3.getString(R.string.channel_customers_detail_start,
                        new Object[]{act3.getString(R.string.field_customer_name), mobile});
                // The first line ends in a newline, so the copied text has the two entries on
                // separate lines. Both lines use the same detail_start format, each with a field
                // label and a value.
                String endQueries = sb.append(start).append("\n").toString();
                Object[] var = new Object[2];
                var[0] = act3.getString(R.string.field_customer_wechat);
                var[1] = name;
                String last = act3.getString(R.string.channel_customers_detail_start,
                        var);

                // The joined text and a message string go to copyAndToast.
                act3.copyAndToast(endQueries + last, act3.getString(
                        R.string.channel_customers_all_removed_message));
                break;
            }
            case 4: {
                ChannelCustomersActivity act4 =
                        (ChannelCustomersActivity) this.payload;
                CancelableDialog dlg2 = (CancelableDialog) target;
                String sort = (String) argument;
                dlg2.dismiss();
                // Picking the sort already in effect only closes the dialog. A different sort is
                // stored, shown on the label, and then loadCustomers(1) runs.
                if (!sort.equals(act4.sortOrder)) {
                    act4.sortOrder = sort;
                    ViewUtils.bindSortLabel(act4.rootView,
                            sort);
                    act4.loadCustomers(1);
                }
                break;
            }
            case 5: {
                ViewGroup container =
                        (ViewGroup) this.payload;
                MerchantProfile merchantProfileResponse = (MerchantProfile) target;
                // Kind 5 renders the merchant profile into the container with false as the last
                // flag, then hides the clicked details view with 8, which is View.GONE.
                View detailsView = (View) argument;
                LiveHelpers
                        .renderDetails(container, merchantProfileResponse, false);
                detailsView.setVisibility(8);
                break;
            }

            case 6: {
                LegalPageActivity legalActivity =
                        (LegalPageActivity) this.payload;
                TextView label = (TextView) target;
                String url = (String) argument;
                // The label is hidden and the web view shown before loading, so the page takes the
                // label's place.
                label.setVisibility(8);
                legalActivity.webView.setVisibility(0);
                legalActivity.webView.loadUrl(url);
                break;
            }
            case 7: {
                LiveSlotsFragment frag =
                        (LiveSlotsFragment) target;
                AlertDialog dialog3 = (AlertDialog) this.payload;
                LiveSlot day = (LiveSlot) argument;
                dialog3.dismiss();
                // dialogSuppressed is set just before the task is queued, so repeated taps cannot
                // queue a second task. The executor is checked for null and shutdown because a
                // shut-down executor rejects new tasks.
                if (!frag.dialogSuppressed && frag.isReady()) {
                    ExecutorService exec =
                            frag.executor;
                    if (exec != null && !exec.isShutdown()) {
                        frag.dialogSuppressed = true;
                        // The session value and the token are read now and handed to DispatchTask2
                        // together with the chosen slot.
                        String s = (String) frag.session.method;
                        String o = frag.sessionStore.getToken();
                        frag.executor.execute(
                                new DispatchTask2(frag, s,
                                        day, o));
                    }
                }
                break;
            }
            case 8: {
                MainActivity act5 =
                        (MainActivity) target;
                String key2 = (String) argument;
                AlertDialog dialog4 =
                        (AlertDialog) this.payload;
                // The key is saved before the dialog is dismissed.
                act5.settingsStore.saveSettlementDialogShown(key2);
                dialog4.dismiss();
                break;
            }
            case 9: {
                ContentPayload product;
                View headerView;
                Context ctx2;
                LayoutInflater inf;
                int n;
                CancelableDialog dialog5;
                StoreInfoActivity act6 =
                        (StoreInfoActivity) this.payload;
                String pid = (String) argument;
                View row = (View) target;
                product = null;
                // Kind 9 looks for the product whose name equals the clicked id in the draft's
                // primary list. With no draft status or no match, the click does nothing.
                ImmutableLists sd = act6.draftStatus;
                if (sd != null) {
                    Iterator iterator = sd.primaryList.iterator();
                    while (iterator.hasNext()) {
                        ContentPayload idx = (ContentPayload) iterator.next();
                        if (idx.name.equals(pid)) {
                            product = idx;
                            break;
                        }
                    }
                }

                if (product != null) {
                    // indexOf is 0 based and returns -1 for a row not in productRows. So n is the
                    // 1-based position, or 0 for an unknown row; for example, the third row gives
                    // 3.
                    n = act6.productRows.indexOf(row) +
                            1;
                    inf = LayoutInflater.from(act6);
                    headerView = inf.inflate(
                            R.layout.dialog_store_product_detail,
                            null, false);
                    TextView headerTitle =
                            (TextView) headerView.findViewById(
                                    R.id.live_store_product_detail_header_title);
                    ctx2 = headerView.getContext();
                    String skuId = product.id;
                    // A null or blank product id picks the template that takes only the number.
                    // Otherwise the trimmed id goes in as the second argument, so " A12 " becomes
                    // "A12".
                    String t;
                    if (skuId == null) {
                        t = "";
                    } else {
                        t = skuId.trim();
                    }
                    if (t.isEmpty()) {
                        headerTitle.setText(ctx2.getString(
                                R.string.live_store_product_detail_template,
                                new Object[]{n}));
                    } else {
                        Object[] label = new Object[2];
                        label[0] = n;
                        label[1] = t;
                        headerTitle.setText(ctx2.getString(
                                R.string.live_store_product_detail_template_with_id, label));
                    }

                    TextView body =
                            (TextView) headerView.findViewById(
                                    R.id.live_store_product_detail_text);
                    body.setText(product.summary);
                    // The detail sheet can be cancelled, and its confirm button gets a
                    // DialogDismissListener.
                    dialog5 = ViewUtils.createBottomSheet(act6, headerView);
                    dialog5.setCancelable(true);
                    headerView.findViewById(R.id.live_store_product_detail_confirm).setOnClickListener(
                            new DialogDismissListener(dialog5, 1));
                    dialog5.show();
                    break;
                }

                break;
            }
            case 10: {
                VoiceSlotsFragment act7 =
                        (VoiceSlotsFragment) this.payload;
                CloneVoice voice = (CloneVoice) target;
                String displayName = (String) argument;
                // When the voice's slot summary lists items, the slot is taken and only a status
                // message naming them is shown. The release confirm dialog opens only for a
                // manager, with no slot operation busy and the fragment attached to an activity.
                ResultList s2 = act7.slotSummary.find(
                        voice.id);
                if (!s2.items.isEmpty()) {
                    Object[] tagArgs = new Object[1];
                    Context ctx3 = act7.requireContext();
                    tagArgs[0] = TagMatcher.summarize(ctx3, s2.items);
                    act7.setStatus(ctx3.getString(
                            R.string.hc_voice_selection_slot_occupied_message_with_tags, tagArgs), true);
                } else if (act7.canManage && !act7.slotBusy &&
                        act7.getActivity() != null) {
                    LayoutInflater inf2 =
                            LayoutInflater.from(act7.requireContext());
                    View content = inf2.inflate(
                            R.layout.dialog_confirm_slot_released,
                            null, false);
                    TextView msg = (TextView) content.findViewById(R.id.dialog_slot_released_message);
                    msg.setText(act7.getString(
                            R.string.hc_voice_selection_slot_released_confirm_message,
                            displayName));
                    AlertDialog.Builder b2 = new AlertDialog.Builder(
                            act7.requireContext());
                    b2.setView(content);
                    b2.setCancelable(true);
                    final AlertDialog dialog6 = b2.create();
                    if (dialog6.getWindow() != null) {
                        dialog6.getWindow()
                                .setBackgroundDrawableResource(android.R.color.transparent);
                    }
                    content.findViewById(R.id.dialog_slot_released_cancel)
                            .setOnClickListener(new DismissClickListener(
                                    dialog6, 15));
                    // Confirm passes the fragment, dialog, voice and display name to
                    // DialogClickListener with kind 4; cancel uses a DismissClickListener.
                    content.findViewById(R.id.dialog_slot_released_confirm)
                            .setOnClickListener(
                                    new DialogClickListener(act7, dialog6,
                                            voice, displayName, 4));
                    dialog6.show();
                }
                break;
            }
            default: {
                VoiceSelectionActivity act8 =
                        (VoiceSelectionActivity) this.payload;
                CloneVoice voice2 = (CloneVoice) target;
                String name2 = (String) argument;
                // Same release confirm dialog as kind 10, but for VoiceSelectionActivity, and
                // without the slot occupancy check. It exits when the user cannot manage, input is
                // locked, or the activity is finishing or destroyed, because showing a dialog on a
                // finished activity throws.
                if (!act8.canManage || act8.inputLocked ||
                        act8.isFinishing() || act8.isDestroyed()) {
                    break;
                }
                LayoutInflater inflater = LayoutInflater.from(act8);
                View content2 = inflater.inflate(R.layout.dialog_confirm_slot_released,
                        null, false);
                TextView msg2 = (TextView) content2.findViewById(R.id.dialog_slot_released_message);
                msg2.setText(act8.getString(R.string.hc_voice_selection_slot_released_confirm_message,
                        name2));
                AlertDialog.Builder b3 = new AlertDialog.Builder(act8);
                b3.setView(content2);
                b3.setCancelable(true);
                final AlertDialog dialog7 = b3.create();
                if (dialog7.getWindow() != null) {
                    dialog7.getWindow()
                            .setBackgroundDrawableResource(android.R.color.transparent);
                }
                content2.findViewById(R.id.dialog_slot_released_cancel)
                        .setOnClickListener(new DismissClickListener(
                                dialog7, 16));
                // This branch passes kind 5 to DialogClickListener where the fragment branch
                // passes 4; the other arguments match.
                content2.findViewById(R.id.dialog_slot_released_confirm).setOnClickListener(
                        new DialogClickListener(act8, dialog7, voice2, name2, 5));
                dialog7.show();
                break;
            }
        }
    }

}
