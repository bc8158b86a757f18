package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Shadows;

/** The new-slot screen opens the screen of the chosen method on the same backend. */
public class LiveSlotNewActivityTest extends SlotsAppTest {
    private Intent choose(int button) {
        LiveSlotNewActivity screen = open(LiveSlotNewActivity.class, "liveSlotNewBackendUrl", null);
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachMethodOpensItsScreen() throws Exception {
        signedIn(false);
        Intent link = choose(R.id.btnLiveSlotNewImport);
        assertEquals(LinkImportPasteActivity.class.getName(), link.getComponent().getClassName());
        assertEquals(url(), link.getStringExtra("linkImportPasteBackendUrl"));
        assertEquals(AiScriptActivity.class.getName(), choose(R.id.btnLiveSlotNewScript).getComponent().getClassName());
        assertEquals(StoreInfoActivity.class.getName(), choose(R.id.btnLiveSlotNewPending).getComponent().getClassName());
        Intent paste = choose(R.id.btnLiveSlotNewState);
        assertEquals(SlotPasteActivity.class.getName(), paste.getComponent().getClassName());
        assertEquals(url(), paste.getStringExtra("slotPasteBackendUrl"));
    }
}
