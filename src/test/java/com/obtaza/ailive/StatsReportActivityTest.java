package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import testing.AppTest;

/** Live statistics for a range, from the stand-in's stats summary and its session list, page by page. */
public class StatsReportActivityTest extends AppTest {
    static final String PHONE = "13800021001", PASSWORD = "secret1";

    /** Signs in with that many sessions started and opens the statistics screen as the profile tab's row does. */
    StatsReportActivity openStats(int started) throws Exception {
        String token = register(PHONE, PASSWORD);
        grant(PHONE, 30, 3600);
        for (int i = 0; i < started; i++) call("POST", "api/sessions/" + call("POST", "api/sessions", token, "{}").getString("id") + "/start", token, "{}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(PHONE, PASSWORD)).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.nav_profile);
        main.currentTabFragment.requireView().findViewById(R.id.btn_support).performClick();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(StatsReportActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(StatsReportActivity.class, open).setup().get();
    }

    void awaitRange(StatsReportActivity stats, int label) {
        await(() -> stats.getString(label).equals(stats.rangeLabel.getText().toString()));
    }

    @Test
    public void eachRangeTabShowsTheSummaryAndSessionsOfTheBackend() throws Exception {
        StatsReportActivity stats = openStats(23);
        awaitRange(stats, R.string.stats_range_today);
        assertEquals("23", stats.sessionCountText.getText().toString());
        stats.sevenDayButton.performClick();
        awaitRange(stats, R.string.stats_range_7d);
        assertEquals("23", stats.sessionCountText.getText().toString());
        assertEquals(23, stats.sessions.size());
        stats.allButton.performClick();
        awaitRange(stats, R.string.stats_range_all);
        assertEquals("23", stats.sessionCountText.getText().toString());
        assertEquals(View.VISIBLE, stats.statsContainer.getVisibility());
        assertEquals(View.GONE, stats.emptyView.getVisibility());
        assertEquals(1, stats.sessionListLayout.getChildCount());
        assertEquals(stats.getString(R.string.stats_items_complete), stats.footerText.getText().toString());
    }

    @Test
    public void theAllRangeLoadsTheNextPageOfSessionsFromTheFooter() throws Exception {
        StatsReportActivity stats = openStats(101);
        stats.allButton.performClick();
        awaitRange(stats, R.string.stats_range_all);
        assertEquals(100, stats.sessions.size());
        assertEquals(stats.getString(R.string.stats_items_load_more), stats.footerText.getText().toString());
        stats.footerText.performClick();
        await(() -> stats.sessions.size() == 101);
        assertEquals(stats.getString(R.string.stats_items_complete), stats.footerText.getText().toString());
        assertEquals(101, ((ViewGroup) stats.sessionListLayout.getChildAt(0).findViewById(R.id.stats_day_sessions)).getChildCount());
    }

    @Test
    public void signedOutTheRangeShowsTheLoadError() throws Exception {
        StatsReportActivity stats = launch(StatsReportActivity.class, new Intent().putExtra("com.obtaza.ailive.extra.STATS_RANGE", "bogus"));
        await(() -> stats.loadingContainer.getVisibility() == View.VISIBLE);
        assertEquals("today", stats.rangeKey);
        assertEquals(View.GONE, stats.scrollView.getVisibility());
        assertEquals(stats.getString(R.string.fulfillment_loading), stats.unusedLabel.getText().toString());
    }
}
