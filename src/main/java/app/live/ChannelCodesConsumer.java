/*
 * Renders one page of channel codes into ChannelCodesActivity. It drops results whose captured
 * request id no longer matches the activity's counter. It then records the page, shows the
 * formatted total, and either rebuilds the list (page 1) or appends to it (later pages). Each code
 * becomes an inflated row showing its code, its quota and duration, a status line and a badge
 * chosen by its status string. Only rows whose status is "unused" are clickable and routed to
 * ChannelCodeCallbacks. The load-more view stays visible while fewer codes than the total have
 * been shown.
 */
package app.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtaza.ailive.ChannelCodesActivity;

import java.util.List;

public final class ChannelCodesConsumer implements ResultCallback {
    /**
     * Request id captured when the request was made, compared against activity.requestCounter.
     */
    public final int page;
    /**
     * Page number of this result, treated as 1-based by the append check and the shown-count
     * calculation.
     */
    public final int pageCount;
    public final ChannelCodesActivity activity;

    public ChannelCodesConsumer(ChannelCodesActivity channelCodesActivity, int i, int i2) {
        this.activity = channelCodesActivity;
        this.page = i;
        this.pageCount = i2;
    }

    @Override
    public final void accept(Object obj) {
        ListSnapshot snapshot = (ListSnapshot) obj;
        ChannelCodesActivity activity = this.activity;
        int requestId = activity.requestCounter;
        // ignore results of a superseded request
        if (page != requestId) {
            return;
        }
        int pageIndex = this.pageCount;
        activity.currentPage = pageIndex;
        TextView totalView = (TextView) activity.findViewById(2131362223);
        Object[] totalArgs = new Object[1];
        long total = snapshot.total;
        List items = snapshot.items;
        totalArgs[0] = LiveHelpers.formatGrouped(total);
        totalView.setText(activity.getString(2131886284, totalArgs));
        ViewGroup group = (ViewGroup) activity.findViewById(2131362232);
        // Pages after the first keep existing rows; page 1 or lower clears the group before adding
        // rows.
        int append = pageIndex > 1 ? 1 : 0;
        ChannelCodeCallbacks handler = new ChannelCodeCallbacks(activity, 0);
        Context context = group.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (append == 0) {
            group.removeAllViews();
        }
        // The empty message appears only when this page has no items and no earlier rows remain,
        // so an empty later page leaves earlier rows untouched.
        if (items.isEmpty() && group.getChildCount() == 0) {
            group.addView(ViewUtils.createEmptyText(context, context.getString(2131886285)));
        } else {
            for (ChannelCode code : (List<ChannelCode>) items) {
                // A divider goes before each row except the first in the group, so dividers sit
                // between rows, including across page boundaries.
                if (group.getChildCount() > 0) {
                    group.addView(ViewUtils.createDivider(context, true));
                }
                Object[] detailArgs = new Object[2];
                View row = inflater.inflate(2131558506, group, false);
                Context rowContext = row.getContext();
                TextView codeView = (TextView) row.findViewById(2131362189);
                String codeText = code.code;
                String status = code.status;
                codeView.setText(codeText);
                TextView detailView = (TextView) row.findViewById(2131362190);
                long value = code.quota;
                long createdAt = code.duration;
                detailArgs[0] = LiveHelpers.formatGrouped(value);
                detailArgs[1] = LiveHelpers.formatDuration(rowContext, createdAt);
                detailView.setText(rowContext.getString(2131886353, detailArgs));
                TextView stateView = (TextView) row.findViewById(2131362191);
                String placeholder = rowContext.getString(2131888153);
                String remark = code.remark;
                String expiresAt = code.expiresAt;
                int statusIndex;
                // status must not be null, because a String switch on null throws
                // NullPointerException. The four known statuses map to 0 to 3 and anything else to
                // -1; the two switches below use the same mapping.
                switch (status) {
                    case "expired":
                        statusIndex = 2;
                        break;
                    case "unused":
                        statusIndex = 3;
                        break;
                    case "voided":
                        statusIndex = 1;
                        break;
                    case "redeemed":
                        statusIndex = 0;
                        break;
                    default:
                        statusIndex = -1;
                        break;
                }
                String stateText;
                // Voided rows use voidedAt, and expired rows use expiresAt. For both, the resource
                // depends on whether remark is non-null, and the result is trimmed. Unused and
                // unknown statuses show expiresAt, falling back to the placeholder.
                if (statusIndex != 0) {
                    stateText = statusIndex != 1
                            ? statusIndex != 2 ? rowContext.getString(2131886277, LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(expiresAt), placeholder))
                            : rowContext.getString(remark != null ? 2131886273 : 2131886274, LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(expiresAt), "")).trim()
                            : rowContext.getString(remark != null ? 2131886278 : 2131886279, LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(code.voidedAt), "")).trim();
                } else {
                    // Redeemed rows show the redeemer and the time when redeemedBy is present, and
                    // otherwise only the time. The placeholder replaces a missing time.
                    String redeemedTime = LiveHelpers.firstNonEmpty(SubscriptionStatus.formatDateTime(code.redeemedAt), placeholder);
                    String redeemedBy = code.redeemedBy;
                    stateText = redeemedBy == null ? rowContext.getString(2131886276, redeemedTime) : rowContext.getString(2131886275, redeemedBy, redeemedTime);
                }
                stateView.setText(stateText);
                TextView badgeView = (TextView) row.findViewById(2131362186);
                int badgeIndex;
                switch (status) {
                    case "expired":
                        badgeIndex = 2;
                        break;
                    case "unused":
                        badgeIndex = 3;
                        break;
                    case "voided":
                        badgeIndex = 1;
                        break;
                    case "redeemed":
                        badgeIndex = 0;
                        break;
                    default:
                        badgeIndex = -1;
                        break;
                }
                // 4 is View.INVISIBLE, so the arrow keeps its space on rows that cannot be
                // clicked; 0 (VISIBLE) is set only for unused codes.
                int visibility = 4;
                // The badge style is 1 for redeemed, 6 for voided, 4 for expired, and 3 for unused
                // and unknown statuses.
                int badgeStyle = badgeIndex != 0 ? badgeIndex != 1 ? badgeIndex != 2 ? 3 : 4 : 6 : 1;
                int labelIndex;
                switch (status) {
                    case "expired":
                        labelIndex = 2;
                        break;
                    case "unused":
                        labelIndex = 3;
                        break;
                    case "voided":
                        labelIndex = 1;
                        break;
                    case "redeemed":
                        labelIndex = 0;
                        break;
                    default:
                        labelIndex = -1;
                        break;
                }
                // Each known status gets its own label; an unknown status shares the unused label.
                ViewUtils.bindStatusBadge(badgeView, badgeStyle,
                        labelIndex != 0
                        ? labelIndex != 1 ? labelIndex != 2 ? rowContext.getString(2131886264) : rowContext.getString(2131886262)
                        : rowContext.getString(2131886265) : rowContext.getString(2131886263));
                boolean unused = "unused".equals(status);
                View arrowView = row.findViewById(2131362188);
                if (unused) {
                    visibility = 0;
                }
                arrowView.setVisibility(visibility);
                row.setClickable(unused);
                row.setFocusable(unused);
                // Resource 0 removes any background, so recycled styling does not make a
                // non-clickable row look tappable.
                row.setBackgroundResource(unused ? 2131231354 : 0);
                if ("unused".equals(status)) {
                    row.setOnClickListener(new ActionClickListener4(handler, 6, code));
                }
                group.addView(row);
            }
        }
        // 100 codes per page; show "load more" while more remain
        long shown = (pageIndex - 1) * 100L + items.size();
        activity.findViewById(2131362233).setVisibility(shown < snapshot.total ? 0 : 8);
    }
}
