package com.obtaza.ailive;

import actions.ActivityClickAction;

import app.live.InsetsUtils;

import android.os.Bundle;

import e.h_2;

/**
 * Static guide screen whose only handler is on the back button.
 */
public final class GoLiveGuideActivity extends h_2 {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_live_guide);
        InsetsUtils.applyTopInset(this, R.id.go_live_content);

        findViewById(R.id.go_live_back_button).setOnClickListener(new ActivityClickAction(3, this));
    }

}
