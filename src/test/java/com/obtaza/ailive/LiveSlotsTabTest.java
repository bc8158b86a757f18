package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.live.LiveSlotsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The slots tab lists and deletes the merchant's slots; a slot without a script offers the link import choice. */
public class LiveSlotsTabTest extends SlotsAppTest {
    private LiveSlotsFragment slotsTab() throws Exception {
        Intent main = signIn(PHONE, "secret123").putExtra("com.obtaza.ailive.extra.SELECT_TAB", "slots");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("bottom-tab-slots") != null);
        return (LiveSlotsFragment) screen.getSupportFragmentManager().findFragmentByTag("bottom-tab-slots");
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i))).append('|');
        }
        return all.toString();
    }

    @Test
    public void theTabListsTheMerchantsSlots() throws Exception {
        token = register(PHONE, "secret123");
        call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"周末特卖\"}");
        call("POST", slotsPath(), token, "{\"kind\":\"pasted_script\",\"title\":\"新品首发\",\"content\":\"大家好\"}");
        LiveSlotsFragment tab = slotsTab();
        await(() -> tab.slotList != null && texts(tab.slotList).contains("周末特卖") && texts(tab.slotList).contains("新品首发"));
        assertTrue(tab.slotList.getChildCount() >= 2);
    }

    @Test
    public void aSlotIsDeletedFromItsSheetAfterConfirmation() throws Exception {
        token = register(PHONE, "secret123");
        call("POST", slotsPath(), token, "{\"kind\":\"pasted_script\",\"title\":\"新品首发\",\"content\":\"大家好\"}");
        LiveSlotsFragment tab = slotsTab();
        await(() -> tab.slotList.findViewById(R.id.slot_row_open) != null);
        tab.slotList.findViewById(R.id.slot_row_open).performClick();
        android.app.Dialog sheet = tab.sheetDialog;
        sheet.findViewById(R.id.slot_sheet_start_row).performClick();
        android.app.Dialog confirm = tab.sheetDialog;
        assertFalse(sheet.isShowing());
        assertEquals("场次：新品首发", ((TextView) confirm.findViewById(R.id.tv_live_slot_delete_label)).getText().toString());
        confirm.findViewById(R.id.btn_live_slot_delete_primary).performClick();
        assertFalse(confirm.isShowing());
        await(() -> tab.emptyView.getVisibility() == View.VISIBLE && !tab.dialogSuppressed);
        assertEquals(0, tab.slotList.getChildCount());
        assertEquals(0, slots().length());
    }

    @Test
    public void aSlotWithoutScriptOffersTheChoiceDialogOnce() throws Exception {
        token = register(PHONE, "secret123");
        call("POST", slotsPath(), token, "{\"kind\":\"store_product\",\"title\":\"周末特卖\"}");
        LiveSlotsFragment tab = slotsTab();
        await(() -> tab.slotList.findViewById(R.id.slot_row_badge) != null);
        tab.slotList.findViewById(R.id.slot_row_badge).performClick();
        android.app.Dialog choice = tab.sheetDialog;
        assertTrue(choice.isShowing());
        tab.slotList.findViewById(R.id.slot_row_badge).performClick();
        assertSame(choice, tab.sheetDialog);
        choice.findViewById(R.id.link_import_store).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(choice.isShowing());
        assertNull(tab.sheetDialog);
        tab.slotList.findViewById(R.id.slot_row_badge).performClick();
        android.app.Dialog again = tab.sheetDialog;
        ShadowLooper.idleMainLooper();
        View local = again.findViewById(R.id.link_import_local);
        int[] at = new int[2];
        local.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            local.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 2, at[1] + local.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        assertFalse(again.isShowing());
    }
}
