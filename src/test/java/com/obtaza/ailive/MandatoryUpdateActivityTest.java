package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;

/** The forced-update screen shows the release, opens its download and cannot be left with back. */
public class MandatoryUpdateActivityTest extends AppTest {
    @Test
    public void showsTheReleaseNotesAndOpensTheDownload() {
        Intent intent = new Intent().putExtra("version_name", "3.24.0")
                .putExtra("notes", "- * 修复闪退\n\n• 更快连接 ").putExtra("download_url", "https://dl.example/app.apk");
        MandatoryUpdateActivity screen = launch(MandatoryUpdateActivity.class, intent);
        assertEquals(screen.getString(R.string.mandatory_update_version, "3.24.0"),
                ((TextView) screen.findViewById(R.id.mandatoryVersionTextView)).getText().toString());
        LinearLayout notes = screen.findViewById(R.id.mandatoryNotesContainer);
        assertEquals(2, notes.getChildCount());
        assertEquals("修复闪退", ((TextView) notes.getChildAt(0).findViewById(R.id.mandatoryNoteTextView)).getText().toString());
        assertEquals("更快连接", ((TextView) notes.getChildAt(1).findViewById(R.id.mandatoryNoteTextView)).getText().toString());

        screen.findViewById(R.id.mandatoryNotesTextView).performClick();
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://dl.example/app.apk", opened.getDataString());

        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.toast_update_no_close), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallsBackToTheStoredReleaseAndWithoutUrlOpensNothing() {
        RuntimeEnvironment.getApplication().getSharedPreferences("update_gate_store", 0).edit()
                .putString("version_name", "3.30.1").putString("release_notes", " \n- \n").apply();
        MandatoryUpdateActivity screen = launch(MandatoryUpdateActivity.class, null);
        assertEquals(screen.getString(R.string.mandatory_update_version, "3.30.1"),
                ((TextView) screen.findViewById(R.id.mandatoryVersionTextView)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.mandatoryNotesContainer).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mandatoryNotesFallback).getVisibility());
        screen.findViewById(R.id.mandatoryNotesTextView).performClick();
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
    }
}
