/*
 * Fills the channel admin screen from a DistributorOverview result and switches between its
 * content and error views. accept sets the activity's loaded flag to false and fetchInProgress to
 * true, then passes the quota to LiveHelpers. It then writes the name, the seat and live-time
 * totals, six status counts, the unused-code line, and a live-now tag with an optional summary.
 * onError reads fetchInProgress to choose between a toast and the error view.
 */
package app.live;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtaza.ailive.ChannelAdminActivity;

public final class ChannelAdminCallback implements ResultCallback, ErrorCallback {
   public final ChannelAdminActivity activity;

   public ChannelAdminCallback(ChannelAdminActivity activity) {
      this.activity = activity;
   }

   @Override
   public void accept(Object result) {
      DistributorOverview data = (DistributorOverview)result;
      ChannelAdminActivity host = this.activity;
      host.loaded = false;
      host.fetchInProgress = true;
      LiveHelpers.setCurrentSession(data.quota);
      View root = host.toolbar;
      Context ctx = root.getContext();
      long remaining = data.liveNowCount;
      // Only a positive liveNowCount counts as a balance. It picks the tag text and gates the
      // summary below.
      boolean hasBalance = remaining > 0L;
      String displayName = data.name;
      // A null or blank name uses the plain string resource; otherwise the trimmed name is
      // formatted into it.
      String normalized = displayName == null ? "" : displayName.trim();
      TextView nameView = root.findViewById(2131362413);
      nameView.setText(normalized.isEmpty() ? ctx.getString(2131886428) : ctx.getString(2131886427, normalized));
      UsageLimit caps = data.quota;
      Context ctx2 = root.getContext();
      long subs = Math.max(0L, caps.seats);
      long totalLive = Math.max(0L, caps.liveSeconds);
      // Negative inputs were clamped to 0 above. Example: 5400 seconds gives hours 1 and minutes
      // 30, so the label formatted with 30 follows the hours; 7200 gives minutes 0 and the label
      // without minutes.
      long hours = totalLive / 3600L;
      long minutes = totalLive % 3600L / 60L;
      String subLabel = " " + ctx2.getString(2131886434);
      String liveLabel = minutes > 0L ? ctx2.getString(2131886430, (int)minutes) : ctx2.getString(2131886429);

      TextView sessionCountView = root.findViewById(2131362421);
      sessionCountView.setText(ViewUtils.buildSuffixText(ctx2, LiveHelpers.formatGrouped(subs), subLabel));
      TextView sessionTimeView = root.findViewById(2131362415);
      sessionTimeView.setText(ViewUtils.buildSuffixText(ctx2, LiveHelpers.formatGrouped(hours), " " + liveLabel));
      ViewUtils.bindBalance((TextView)root.findViewById(2131362429), data.all, 0);
      ViewUtils.bindBalance((TextView)root.findViewById(2131362438), data.notActivated, 0);
      ViewUtils.bindBalance((TextView)root.findViewById(2131362441), data.pendingFirstLogin, 0);
      // Only the expiring and expired counts pass a nonzero third argument to bindBalance; the
      // other four pass 0.
      ViewUtils.bindBalance((TextView)root.findViewById(2131362435), data.expiring, 2131100714);
      ViewUtils.bindBalance((TextView)root.findViewById(2131362432), data.expired, 2131100564);
      ViewUtils.bindBalance((TextView)root.findViewById(2131362444), data.suspended, 0);
      TextView usedView = root.findViewById(2131362371);
      String usedText = ctx.getString(2131886455, LiveHelpers.formatGrouped(data.unusedCodes));
      usedView.setText(usedText);
      Context ctx3 = root.getContext();
      TextView balanceTag = root.findViewById(2131362400);
      FileCacheEntry model = data.liveNowWorst;
      TextView balanceView = root.findViewById(2131362402);
      String tagText;
      if (hasBalance) {
         tagText = ctx3.getString(2131886798, LiveHelpers.formatGrouped(remaining));
      } else {
         tagText = ctx3.getString(2131886799);
      }

      balanceTag.setText(tagText);
      String status;
      if (model != null) {
         status = (String)model.detail;
      } else {
         status = null;
      }

      String summaryText = null;
      // A summary needs a balance, a worst entry and a non-blank target. Detail "ok" shows the
      // target alone. Any other detail formats a count with the target, using maxAgeSeconds when
      // positive and remaining otherwise, so maxAgeSeconds 0 with remaining 3 formats 3.
      if (hasBalance && model != null && !((String)model.target).trim().isEmpty()) {
         if ("ok".equals((String)model.detail)) {
            summaryText = (String)model.target;
         } else {
            summaryText = ctx3.getString(
               2131886800, LiveHelpers.formatGrouped(model.maxAgeSeconds > 0L ? model.maxAgeSeconds : remaining), (String)model.target
            );
         }
      }

      LiveHelpers.bindTagText(balanceView, status, summaryText);
      View content = host.toolbar;
      // Visibility 0 is VISIBLE and 8 is GONE, so the content view shows and the error view hides.
      content.findViewById(2131362365).setVisibility(0);
      content.findViewById(2131362386).setVisibility(8);
   }

   @Override
   public void onError(ApiException4 error, String friendlyMessage) {
      ChannelAdminActivity host = this.activity;
      host.loaded = false;
      // Only accept sets fetchInProgress. After a successful load, a failure keeps the content and
      // shows a toast; before any success, the error view replaces the content.
      if (host.fetchInProgress) {
         host.showToast(friendlyMessage);
      } else {
         View root = host.toolbar;
         root.findViewById(2131362365).setVisibility(8);
         root.findViewById(2131362386).setVisibility(0);
      }
   }
}
