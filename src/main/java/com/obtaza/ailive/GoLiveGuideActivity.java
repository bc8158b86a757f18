/*
 * Shows the go-live guide layout, pads its content for the top system inset, and gives the back
 * button an ActivityClickAction with code 3 bound to this activity.
 */
package com.obtaza.ailive;

import actions.ActivityClickAction;

import app.live.InsetsUtils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class GoLiveGuideActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_live_guide);
        InsetsUtils.applyTopInset(this, R.id.go_live_content);

        findViewById(R.id.go_live_back_button).setOnClickListener(new ActivityClickAction(3, this));
    }

}
