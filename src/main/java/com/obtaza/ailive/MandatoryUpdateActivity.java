/*
 * Shows a blocking update screen with the target version, the current version and the release
 * notes. Each value is taken from the launching intent first, then from the update_gate_store
 * preferences, then from a fixed default. Release notes become one inflated row per non-empty line
 * with leading bullet marks stripped, and a fallback view appears when no rows remain. Taps on the
 * notes text go to ActivityClickAction, and the back button is handled by BackPressHandler.
 */
package com.obtaza.ailive;

import actions.ActivityClickAction;

import app.live.BackPressHandler;
import app.live.InsetsUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public final class MandatoryUpdateActivity extends AppCompatActivity {
    public TextView notesTextView;
    /**
     * Stays empty when neither the intent nor the preferences supply a link, because it has no
     * fixed default.
     */
    public String downloadUrl = "";

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_mandatory_update);
        InsetsUtils.applyTopInset(this, R.id.topInsetSpacer);

        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences("update_gate_store", MODE_PRIVATE);
        // Blank or whitespace-only values are skipped, and the chosen value comes back trimmed.
        String versionName = firstNonBlank(
                getIntent().getStringExtra("version_name"),
                prefs.getString("version_name", ""),
                "3.23.0");
        String notes = firstNonBlank(
                getIntent().getStringExtra("notes"),
                prefs.getString("release_notes", ""),
                getString(R.string.mandatory_update_default_notes));
        downloadUrl = firstNonBlank(
                getIntent().getStringExtra("download_url"),
                prefs.getString("download_url", ""));

        TextView versionTextView = findViewById(R.id.mandatoryVersionTextView);
        TextView currentVersionTextView = findViewById(R.id.mandatoryCurrentVersionTextView);
        notesTextView = findViewById(R.id.mandatoryNotesTextView);
        versionTextView.setText(getString(R.string.mandatory_update_version, versionName));
        currentVersionTextView.setText(getString(
                R.string.mandatory_update_current_version,
                "3.23.0"));

        LinearLayout container = findViewById(R.id.mandatoryNotesContainer);
        TextView fallback = findViewById(R.id.mandatoryNotesFallback);
        List<String> rows = new ArrayList<>();
        if (notes != null) {
            // 按行拆分更新说明，去掉行首的列表符号。
            for (String raw : notes.split("\\R")) {
                String row = raw.trim();
                // Repeated marks are all stripped, so "- • Faster start" becomes "Faster start",
                // and a row made only of marks ends up empty.
                while (!row.isEmpty() && ("-".equals(row.substring(0, 1))
                        || "•".equals(row.substring(0, 1))
                        || "·".equals(row.substring(0, 1))
                        || "*".equals(row.substring(0, 1)))) {
                    row = row.substring(1).trim();
                }
                if (!row.isEmpty()) {
                    rows.add(row);
                }
            }
        }
        // When no usable line remains, the list is hidden and the fallback text is shown instead.
        if (rows.isEmpty()) {
            container.setVisibility(View.GONE);
            fallback.setVisibility(View.VISIBLE);
        } else {
            fallback.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            // Clears the rows left from an earlier fill before adding new ones.
            container.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < rows.size(); i++) {
                // Inflated with attachToRoot false, so the item gets LinearLayout.LayoutParams
                // from the container, and the cast below relies on that.
                View item = inflater.inflate(
                        R.layout.item_mandatory_update_note, container, false);
                ((TextView) item.findViewById(R.id.mandatoryNoteTextView))
                        .setText(rows.get(i));
                // Only rows after the first get a top margin, which adds spacing between rows but
                // none above the list.
                if (i > 0) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            item.getLayoutParams();
                    params.topMargin = getResources().getDimensionPixelSize(
                            R.dimen.spacing_8);
                }
                container.addView(item);
            }
        }

        notesTextView.setOnClickListener(new ActivityClickAction(8, this));
        getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, 1));
    }

    /**
     * Returns the first value with non-whitespace content, trimmed, or "" when none qualifies; for
     * example, (null, "  ", " x ") gives "x".
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
