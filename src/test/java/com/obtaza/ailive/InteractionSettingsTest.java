package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

/** The go-live screen's interaction rows write the settings to the server. */
public class InteractionSettingsTest extends GoLiveScreens {

    ViewGroup openRows(BroadcastConfigActivity config) {
        ViewGroup rows = config.findViewById(R.id.bc_interaction_rows);
        await(() -> rows.getVisibility() == View.VISIBLE && config.interactionSession.stateSnapshot != null);
        assertTrue(rows.getChildAt(3).isSelected());
        return rows;
    }

    JSONObject held() throws Exception {
        return call("GET", "api/merchants/" + merchant + "/interaction-settings", token, null).getJSONObject("settings");
    }

    @Test
    public void togglingARowPutsTheSetting() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        ViewGroup rows = openRows(config);
        rows.getChildAt(3).performClick();
        assertFalse(rows.getChildAt(3).isSelected());
        await(() -> config.interactionSession.inFlight == 0 && config.interactionSession.pendingQueue.isEmpty());
        assertFalse(held().getBoolean(app.live.ListUtils.keyOf(4)));
        assertTrue(held().getBoolean(app.live.ListUtils.keyOf(1)));
        assertFalse(rows.getChildAt(3).isSelected());
    }

    @Test
    public void liveLockedRollsTheRowBackAndLocksTheRows() throws Exception {
        BroadcastConfigActivity config = openConfig(true);
        ViewGroup rows = openRows(config);
        String id = call("POST", "api/sessions", token, "{}").getString("id");
        call("POST", "api/sessions/" + id + "/start", token, "{}");
        rows.getChildAt(3).performClick();
        await(() -> config.interactionSession.liveLocked);
        assertTrue(rows.getChildAt(3).isSelected());
        assertEquals(0, held().length());
        rows.getChildAt(1).performClick();
        assertTrue(rows.getChildAt(1).isSelected());
        assertEquals(0, config.interactionSession.inFlight);
    }
}
