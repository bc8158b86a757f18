package com.obtaza.ailive;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testing.AppTest;

/** The go-live guide is a static page that its back button closes. */
public class GoLiveGuideActivityTest extends AppTest {
    @Test
    public void backButtonClosesTheGuide() {
        GoLiveGuideActivity guide = launch(GoLiveGuideActivity.class, null);
        guide.findViewById(R.id.go_live_back_button).performClick();
        assertTrue(guide.isFinishing());
    }
}
