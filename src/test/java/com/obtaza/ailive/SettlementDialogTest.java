package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.live.RuntimeStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTest;

/** The settlement the service wrote at a stop is shown once on the main shell, then marked shown. */
public class SettlementDialogTest extends AppTest {
    @Test
    public void settlementIsShownOnce() throws Exception {
        register("13800004001", "secret1");
        Intent main = signIn("13800004001", "secret1");
        RuntimeStore store = new RuntimeStore(org.robolectric.RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis();
        store.saveSettlement(600, 540, "immediate", end - 600_000, end, 7);
        store.saveSettlementToken("s-1", 0, false, "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("7", ((TextView) dialog.findViewById(R.id.cooldownLimit)).getText().toString());
        assertFalse(((TextView) dialog.findViewById(R.id.cooldownSummary)).getText().toString().isEmpty());
        dialog.findViewById(R.id.openSettlementButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(store.prefs.getString("settlement_dialog_token", ""), store.prefs.getString("settlement_dialog_shown_token", ""));
        controller.pause().resume();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
