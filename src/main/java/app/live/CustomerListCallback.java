/*
 * One class that serves three callback roles, each with its own constructor that stores different
 * types in the same five fields. onResult binds a count hint and, when it matches the pending
 * edit, the prompt summary of WelcomePromptsActivity. accept renders one page of channel customers
 * into ChannelCustomersActivity. execute posts a customer-creation request to the distributor
 * backend and returns OnboardData. Each method casts the fields to the types its own constructor
 * stored, so calling it on an instance built by another constructor throws ClassCastException.
 */
package app.live;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCustomersActivity;
import com.obtaza.ailive.R;
import com.obtaza.ailive.WelcomePromptsActivity;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomerListCallback implements ResultCallback, RequestExecutor, StringCallback {
    /**
     * A View for onResult, the ChannelCustomersActivity for accept, or the optional account-name
     * String for execute.
     */
    public final Object owner;
    /**
     * A CustomerStatusHolder, the status filter string, or the distributor key, depending on the
     * constructor.
     */
    public final Object distributorKey;
    /**
     * The count-hint id, the sequence number matched against requestSeq, or the days sent in the
     * request body.
     */
    public final int requestId;
    /**
     * A WelcomePromptsHelper, the search text whose emptiness picks the empty message, or the
     * username sent to the backend.
     */
    public final Object username;
    /**
     * The prompt index compared with pendingEditIndex, the page number being rendered, or the
     * hours sent in the request body.
     */
    public final int page;

    public CustomerListCallback(View view, CustomerStatusHolder customerStatusHolder, int i, WelcomePromptsHelper welcomePromptsHelper, int i2) {
        this.owner = view;
        this.distributorKey = customerStatusHolder;
        this.requestId = i;
        this.username = welcomePromptsHelper;
        this.page = i2;
    }


    /**
     * Constructor for accept; note that the String str goes to distributorKey and str2 goes to
     * username.
     */
    public CustomerListCallback(ChannelCustomersActivity channelCustomersActivity, int i, String str, int i2, String str2) {
        this.owner = channelCustomersActivity;
        this.requestId = i;
        this.distributorKey = str;
        this.page = i2;
        this.username = str2;
    }


    /**
     * Constructor for execute; the arguments arrive as key, username, days, hours, account name.
     */
    public CustomerListCallback(String str, String str2, int i, int i2, String str3) {
        this.distributorKey = str;
        this.username = str2;
        this.requestId = i;
        this.page = i2;
        this.owner = str3;
    }

    @Override
    public void onResult(String str) {
        View view = (View) this.owner;
        CustomerStatusHolder customerStatusHolder = (CustomerStatusHolder) this.distributorKey;
        WelcomePromptsHelper welcomePromptsHelper = (WelcomePromptsHelper) this.username;
        // The count hint is always bound. The summary is refreshed only when no edit is being
        // applied, this index is the pending one, and both the list view and the edit state exist.
        PromptAnimator.bindCountHint(view, customerStatusHolder, str, this.requestId);
        if (!welcomePromptsHelper.activity.applyingEdit) {
            WelcomePromptsActivity welcomePromptsActivity = welcomePromptsHelper.activity;
            if (this.page == welcomePromptsActivity.pendingEditIndex) {
                View view2 = welcomePromptsActivity.promptListView;
                if (view2 != null) {
                    TextSegmentQueue channelGroup = welcomePromptsActivity.editState;
                    if (channelGroup != null) {
                        // The latest text is recorded as pendingText before the summary is rebound
                        // with it.
                        welcomePromptsActivity.pendingText = str;
                        PromptAnimator.bindSummary(view2, channelGroup, welcomePromptsActivity.pendingEditIndex, str, welcomePromptsActivity.reopenEditorPending, welcomePromptsActivity.pendingStatus);
                    }
                }
            }
        }
    }

    @Override
    public void accept(Object obj) {
        ChannelCustomersActivity channelCustomersActivity = (ChannelCustomersActivity) this.owner;
        String str = (String) this.distributorKey;
        String str2 = (String) this.username;
        RecordBatch recordBatch = (RecordBatch) obj;
        // Only the reply to the newest request is rendered. Once requestSeq has moved from 4 to 5,
        // a late reply carrying 4 is dropped.
        if (this.requestId != channelCustomersActivity.requestSeq) {
            return;
        }
        List<AccountInfo2> list = recordBatch.items;
        long j = recordBatch.total;
        channelCustomersActivity.page = recordBatch.page;
        TextView textView = (TextView) channelCustomersActivity.findViewById(R.id.channel_customers_status_hint);
        Context context = textView.getContext();
        // The generic count text is built for every filter; statusText replaces it only for the
        // not_activated and pending_first_login filters.
        String string = context.getString(R.string.channel_customers_count, LiveHelpers.formatGrouped(j));
        String statusText;
        if ("not_activated".equals(str)) {
            statusText = context.getString(R.string.channel_customers_count_not_activated, LiveHelpers.formatGrouped(j));
        } else if ("pending_first_login".equals(str)) {
            statusText = context.getString(R.string.channel_customers_count_pending_first_login, LiveHelpers.formatGrouped(j));
        } else {
            statusText = string;
        }
        textView.setText(statusText);
        // The tag keeps both strings, filter-specific first and generic second, alongside the
        // visible text.
        textView.setTag(R.id.channel_customers_status_hint, new String[]{statusText, string});
        ViewUtils.updateEllipsizedText(textView);
        ViewGroup viewGroup = (ViewGroup) channelCustomersActivity.findViewById(R.id.channel_customers_list);
        int i = this.page;
        ChannelCustomersConsumer moreActionsClickListener = new ChannelCustomersConsumer(channelCustomersActivity);
        Context context2 = viewGroup.getContext();
        LayoutInflater from = LayoutInflater.from(context2);
        // A page above 1 appends to the existing rows; page 1 or lower clears the list first.
        boolean z = i > 1;
        if (!z) {
            viewGroup.removeAllViews();
        }
        boolean isEmpty = str2.isEmpty();
        Instant now = Instant.now();
        // The empty message appears only when nothing is shown at all, so an empty later page
        // leaves the earlier rows in place. Non-empty search text selects the search-specific
        // message.
        if (list.isEmpty() && viewGroup.getChildCount() == 0) {
            viewGroup.addView(ViewUtils.createEmptyText(context2, context2.getString(!isEmpty ? R.string.channel_customers_empty_search : R.string.channel_customers_empty)));
        } else {
            for (AccountInfo2 accountInfo2 : list) {
                // A divider goes before every row except the first child, including before the
                // first row of an appended page.
                if (viewGroup.getChildCount() > 0) {
                    viewGroup.addView(ViewUtils.createDivider(context2, true));
                }
                View inflate = from.inflate(R.layout.item_channel_customer, viewGroup, false);
                Context context3 = inflate.getContext();
                TextView textView2 = (TextView) inflate.findViewById(R.id.channel_customer_name);
                boolean z2 = accountInfo2.isMerchant;
                String str3 = accountInfo2.lastBrowseAt;
                String str4 = accountInfo2.status;
                String string2;
                CharSequence displayName = ViewUtils.getDisplayName(context3, accountInfo2);
                if (z2) {
                    // The merchant tag follows a space, and the RoundedTagSpan covers only the
                    // tag. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at the edges
                    // is not styled.
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(displayName);
                    spannableStringBuilder.append(' ');
                    int length = spannableStringBuilder.length();
                    spannableStringBuilder.append(context3.getString(R.string.channel_customer_merchant_tag));
                    spannableStringBuilder.setSpan(new RoundedTagSpan(context3), length, spannableStringBuilder.length(), 33);
                    displayName = spannableStringBuilder;
                }
                textView2.setText(displayName);
                ViewUtils.bindStatusBadge((TextView) inflate.findViewById(2131362250), LiveHelpers.accountStatusCode(accountInfo2), LiveHelpers.accountStatusText(context3, accountInfo2));
                TextView textView3 = (TextView) inflate.findViewById(R.id.channel_customer_status);
                String str5 = accountInfo2.accountCode;
                long j2 = accountInfo2.quotaSeconds;
                // A quota of zero or less shows the zero text. An expired account shows its quota
                // with the used wording, and any other status shows the plain quota text.
                if (j2 <= 0) {
                    string2 = context3.getString(R.string.channel_customer_quota_zero);
                } else {
                    String formatDuration = LiveHelpers.formatDuration(context3, j2);
                    if ("expired".equals(str4)) {
                        string2 = context3.getString(R.string.channel_customer_quota_used, formatDuration);
                    } else {
                        string2 = context3.getString(R.string.channel_customer_quota, formatDuration);
                    }
                }
                SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder();
                // A non-blank account code is shown trimmed in monospace, followed by a dot in the
                // secondary colour, as in "AB12 · " before the quota text. A null or blank code
                // leaves only the quota.
                String trim = str5 != null ? str5.trim() : "";
                if (!trim.isEmpty()) {
                    spannableStringBuilder2.append(trim);
                    spannableStringBuilder2.setSpan(new TypefaceSpan("monospace"), 0, trim.length(), 33);
                    spannableStringBuilder2.append(" ");
                    int length2 = spannableStringBuilder2.length();
                    spannableStringBuilder2.append("·");
                    spannableStringBuilder2.setSpan(new ForegroundColorSpan(context3.getColor(R.color.text_secondary)), length2, length2 + 1, 33);
                    spannableStringBuilder2.append(" ");
                }
                spannableStringBuilder2.append((CharSequence) string2);
                textView3.setText(spannableStringBuilder2);
                TextView textView4 = (TextView) inflate.findViewById(R.id.channel_customer_expiry);
                String str6 = accountInfo2.accessExpiry;
                Long l = accountInfo2.accessDays;
                String formatAccountExpiry;
                // not_activated uses formatAccountExpiry. suspended wraps days or a date in the
                // hidden-access text. pending_first_login, or any other status with no expiry but
                // some days, shows a day count. Every other case shows the formatted expiry date.
                if ("not_activated".equals(str4)) {
                    formatAccountExpiry = LiveHelpers.formatAccountExpiry(context3, accountInfo2);
                } else if ("suspended".equals(str4)) {
                    // Days are shown only when there is no expiry string; otherwise the date is
                    // formatted, and the n/a text is used when formatting returns null.
                    if (str6 == null && l != null) {
                        formatAccountExpiry = context3.getString(R.string.channel_customer_access_hidden, context3.getString(R.string.channel_customer_access_days, String.format(Locale.US, "%,d", l)));
                    } else {
                        String dateTime = SubscriptionStatus.formatDateTime(str6);
                        formatAccountExpiry = context3.getString(R.string.channel_customer_access_hidden, dateTime == null ? context3.getString(R.string.subscription_na) : context3.getString(R.string.channel_customer_access_expiry, dateTime));
                    }
                } else if (!"pending_first_login".equals(str4) && (str6 != null || l == null)) {
                    String dateTime = SubscriptionStatus.formatDateTime(str6);
                    // When the expiry string is null or formatDateTime returns null for it, the
                    // text falls back to formatAccountExpiry.
                    formatAccountExpiry = dateTime == null ? LiveHelpers.formatAccountExpiry(context3, accountInfo2) : context3.getString(R.string.channel_customer_access_expiry, dateTime);
                } else {
                    // A pending_first_login account with null days shows a count of 0.
                    formatAccountExpiry = context3.getString(R.string.channel_customer_access_days, LiveHelpers.formatGrouped(l != null ? l.longValue() : 0L));
                }
                textView4.setText(formatAccountExpiry);
                TextView textView5 = (TextView) inflate.findViewById(R.id.channel_customer_days);
                // pending_first_login shows its expiry text in the days slot. For other statuses,
                // daysSince maps negative to unknown, 0 to today, 1 to yesterday, and anything
                // else to the grouped count, such as 1,234 days.
                if ("pending_first_login".equals(str4)) {
                    formatAccountExpiry = LiveHelpers.formatAccountExpiry(context3, accountInfo2);
                } else {
                    long daysSince = LiveHelpers.daysSince(str3, now);
                    formatAccountExpiry = daysSince < 0 ? context3.getString(R.string.channel_customer_last_browse_unknown) : daysSince == 0 ? context3.getString(R.string.channel_customer_last_browse_today) : daysSince == 1 ? context3.getString(R.string.channel_customer_last_browse_yesterday) : context3.getString(R.string.channel_customer_last_browse_days, LiveHelpers.formatGrouped(daysSince));
                }
                textView5.setText(formatAccountExpiry);
                // 1: active and browsed today or yesterday, 2: other active, 3: not active
                int browseTextColor;
                if (!"active".equals(str4)) {
                    browseTextColor = 3;
                } else {
                    // An unknown browse date, with daysSince below 0, counts as code 2, not 1.
                    long browseDays = LiveHelpers.daysSince(str3, now);
                    browseTextColor = browseDays != 0 && browseDays != 1 ? 2 : 1;
                }
                textView5.setTextColor(context3.getColor(browseTextColor == 1 ? R.color.brand_blue : browseTextColor == 2 ? R.color.status_on : R.color.text_secondary));
                // Codes 1 and 2 are drawn bold; code 3 uses the normal weight.
                textView5.setTypeface(Typeface.DEFAULT, browseTextColor == 3 ? Typeface.NORMAL : Typeface.BOLD);
                inflate.setOnClickListener(new ActionClickListener4(moreActionsClickListener, 5, accountInfo2));
                viewGroup.addView(inflate);
            }
        }
        // This assumes 50 rows per page and uses long arithmetic. On page 2 with 30 rows, 50 + 30
        // = 80 shown, so the button stays visible for a total of 90 and hides for a total of 80.
        channelCustomersActivity.findViewById(R.id.channel_customers_load_more).setVisibility(((i - 1) * 50L + (long) list.size()) < j ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object execute(DistributorApi distributorApi, String str, String str2) throws ApiException4 {
        // The locals give the third constructor's meaning to the reused fields.
        String distributorKey = (String) this.distributorKey;
        String username = (String) this.username;
        int days = this.requestId;
        int hours = this.page;
        String accountName = (String) this.owner;
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("days", days);
            body.put("hours", hours);
            // accountName is sent only when it has non-whitespace content, and it is sent trimmed.
            if (accountName != null && !accountName.trim().isEmpty()) {
                body.put("accountName", accountName.trim());
            }
        } catch (JSONException e) {
            // A JSON build failure is turned into the API's invalid-request error instead of
            // escaping as JSONException.
            throw DistributorApi.invalidRequestError();
        }
        // The endpoint path is resolved against the first string argument, and the second string
        // goes to buildPostRequest together with the distributor key.
        JSONObject response = distributorApi.execute(DistributorApi.buildPostRequest(LiveHelpers.resolveBackendUrl(str, "api/distributor/customers"), str2, distributorKey, body));
        String merchantId = DistributorApi.optStringOrEmpty(response, "merchantId");
        // maskedPhone is read, but the result is not kept or returned.
        DistributorApi.optStringOrEmpty(response, "maskedPhone");
        String createdAccountName = DistributorApi.optStringOrEmpty(response, "accountName");
        String password = DistributorApi.optStringOrEmpty(response, "password");
        // accessDays may be fractional and is rounded, so 29.6 becomes 30 and 29.4 becomes 29. A
        // missing key gives 0.
        long accessDays = Math.round(response.optDouble("accessDays", 0.0));
        long liveDurationSeconds = response.optLong("liveDurationSeconds", 0L);
        UsageLimit quota = UsageLimit.fromJson(response.optJSONObject("quota"));
        return new OnboardData(merchantId, createdAccountName, password, accessDays, liveDurationSeconds, quota);
    }
}
