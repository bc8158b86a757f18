package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import testing.AppTest;

/** A21: live statistics for a range, from the stand-in's stats summary and its session list, page by page. */
public class StatsReportActivityTest extends AppTest {
    static final String PHONE = "13800021001", PASSWORD = "secret1";

    StatsReportActivity openStats(String range) throws Exception {
        register(PHONE, PASSWORD);
        grant(PHONE, 30, 3600);
        signIn(PHONE, PASSWORD);
        return launch(StatsReportActivity.class, new Intent().putExtra("com.obtaza.ailive.extra.STATS_RANGE", range));
    }

    @Test
    public void rangeTabShowsTheSummaryAndSessionsOfTheBackend() throws Exception {
        StatsReportActivity stats = openStats("7d");
        String token = call("POST", "api/auth/login", null, "{\"username\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\"}").getString("token");
        String id = call("POST", "api/sessions", token, "{}").getString("id");
        call("POST", "api/sessions/" + id + "/start", token, "{}");
        call("POST", "api/sessions/" + id + "/stop", token, "{}");

        stats.accountId = url(); // what a built-in backend URL gives
        stats.allButton.performClick();
        await(() -> stats.sessions.size() == 1);
        assertEquals("1", stats.sessionCountText.getText().toString());
        assertEquals(stats.getString(R.string.stats_range_all), stats.rangeLabel.getText().toString());
        assertEquals(View.VISIBLE, stats.statsContainer.getVisibility());
        assertEquals(View.GONE, stats.emptyView.getVisibility());
        assertEquals(1, stats.sessionListLayout.getChildCount());
        assertEquals(stats.getString(R.string.stats_items_complete), stats.footerText.getText().toString());
    }

    @Test
    public void theAllRangeLoadsTheNextPageOfSessionsFromTheFooter() throws Exception {
        StatsReportActivity stats = openStats("today");
        String token = call("POST", "api/auth/login", null, "{\"username\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\"}").getString("token");
        for (int i = 0; i < 21; i++) call("POST", "api/sessions/" + call("POST", "api/sessions", token, "{}").getString("id") + "/start", token, "{}");

        stats.accountId = url();
        stats.allButton.performClick();
        await(() -> stats.sessions.size() == 20);
        assertEquals(stats.getString(R.string.stats_items_load_more), stats.footerText.getText().toString());
        stats.footerText.performClick();
        await(() -> stats.sessions.size() == 21);
        assertEquals(stats.getString(R.string.stats_items_complete), stats.footerText.getText().toString());
        assertEquals(21, ((ViewGroup) stats.sessionListLayout.getChildAt(0).findViewById(R.id.stats_day_sessions)).getChildCount());
    }

    @Test
    public void withoutABackendTheRangeShowsTheLoadError() throws Exception {
        StatsReportActivity stats = openStats("bogus");
        await(() -> stats.loadingContainer.getVisibility() == View.VISIBLE);
        assertEquals("today", stats.rangeKey);
        assertEquals(View.GONE, stats.scrollView.getVisibility());
        assertEquals(stats.getString(R.string.fulfillment_loading), stats.unusedLabel.getText().toString());
    }
}
