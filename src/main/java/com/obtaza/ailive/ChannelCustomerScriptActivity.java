/*
 * Shows a generated script for one channel customer, addressed by a merchant id and a slot id
 * taken from the intent. onCreate puts the status view into state 1 and starts a background load
 * whose work, result and error callbacks are all ScriptLoadCallback. bindScriptView switches the
 * status view to state 4 and fills in the script text.
 */
package com.obtaza.ailive;

import app.live.BaseAssistantActivity;
import app.live.ChannelScriptClickListener;
import app.live.InsetsUtils;
import app.live.LiveHelpers;
import app.live.ScriptLoadCallback;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public final class ChannelCustomerScriptActivity extends BaseAssistantActivity {
    public View rootView;
    public String merchantId = "";
    public String slotId = "";
    public boolean scriptLoaded;
    public static int DEFAULT_MODE;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_customer_script);
        InsetsUtils.applyActivityInsets(this, 2131363554, R.id.channel_customer_script_body);
        rootView = findViewById(2131363554);

        // Both ids default to the empty string when their extras are missing, and are trimmed
        // otherwise.
        String mid = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_SCRIPT_MERCHANT_ID");
        merchantId = mid == null ? "" : mid.trim();
        String sid = getIntent().getStringExtra("com.obtaza.ailive.extra.CHANNEL_SCRIPT_SLOT_ID");
        slotId = sid == null ? "" : sid.trim();

        findViewById(2131363606).setOnClickListener(new ChannelScriptClickListener(this, 0));
        findViewById(R.id.script_retry).setOnClickListener(new ChannelScriptClickListener(this, 1));
        findViewById(R.id.script_regenerate).setOnClickListener(new ChannelScriptClickListener(this, 2));

        // The status state is set before the load starts, so the screen shows it until a callback
        // replaces it.
        LiveHelpers.bindStatusView(rootView, 1, true);
        ScriptLoadCallback task = new ScriptLoadCallback(this);
        ScriptLoadCallback bindFn = new ScriptLoadCallback(this);
        ScriptLoadCallback errFn = new ScriptLoadCallback(this);
        runInBackground(task, bindFn, errFn, true);
    }

    /**
     * The regenerate button is shown only when hasBack is true. The two other views are always
     * hidden once a script is bound.
     */
    public static void bindScriptView(View view, String text, boolean hasBack) {
        LiveHelpers.bindStatusView(view, 4, true);
        ((TextView) view.findViewById(R.id.script_section_title)).setText(2131887860);
        ((TextView) view.findViewById(R.id.script_text)).setText(text);
        view.findViewById(R.id.script_regenerate).setVisibility(hasBack ? View.VISIBLE : View.GONE);
        view.findViewById(2131363621).setVisibility(View.GONE);
        view.findViewById(2131363625).setVisibility(View.GONE);
    }
}
