/*
 * Creates and fills one row view per CalendarEntry for the stats report's session list. createView
 * inflates the row layout against the activity's session list layout without attaching it. bind
 * then sets a heading from the entry's kind and a summary of the item count and formatted
 * timestamp. It also hands the entry's items, with the nested linear layout, an item factory and
 * callbacks, to ActivityHelper.syncChildren.
 */
package app.live;

import app.util.EnumOrdinals;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.ItemFactory;
import app.common.RowCallback;

import com.obtaza.ailive.StatsReportActivity;

public final class StatsSessionAdapter implements ViewFactory, ViewBinder {
    public final LayoutInflater inflater;
    public final StatsReportActivity activity;

    public StatsSessionAdapter(StatsReportActivity activity, LayoutInflater layoutInflater) {
        this.activity = activity;
        this.inflater = layoutInflater;
    }

    @Override
    public final void bind(View view, Object obj) {
        CalendarEntry calendarEntry = (CalendarEntry) obj;
        int i = StatsReportActivity.NO_FLAGS;
        TextView textView = (TextView) view.findViewById(2131363684);
        int a = EnumOrdinals.ordinal(calendarEntry.kind);
        Context context = this.activity;
        // Kind ordinals 0, 1 and 3 each map to a fixed string. Any other ordinal, including 2,
        // uses a format filled with the entry's month and day.
        textView.setText(a != 0 ? a != 1 ? a != 3 ? context.getString(2131888083, new Object[]{Integer.valueOf(calendarEntry.month), Integer.valueOf(calendarEntry.day)}) : context.getString(2131888086) : context.getString(2131888087) : context.getString(2131888084));
        ((TextView) view.findViewById(2131363686)).setText(context.getString(2131888085, new Object[]{Integer.valueOf(calendarEntry.items.size()), ActivityHelper.formatMinutesSeconds(calendarEntry.timestamp, context.getString(2131886872), context.getString(2131886871))}));
        LinearLayout linearLayout = (LinearLayout) view.findViewById(2131363685);
        ItemFactory itemFactory = new ItemFactory(22);
        CallbackAdapter callbackAdapter = new CallbackAdapter(this.inflater, 9, linearLayout);
        ActivityHelper.syncChildren(linearLayout, calendarEntry.items, "stats-session", itemFactory, callbackAdapter, new RowCallback(10, context));
    }

    @Override
    public final View createView(Object obj) {
        CalendarEntry calendarEntry = (CalendarEntry) obj;
        LinearLayout linearLayout = this.activity.sessionListLayout;
        // Passing false uses the parent only for layout parameters and leaves attaching the view
        // to the caller.
        return this.inflater.inflate(2131558527, linearLayout, false);
    }
}
