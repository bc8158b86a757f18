package com.obtaza.ailive;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;

import testing.AppTest;

/** Signs a merchant in through the login screen, then opens the slot screens as the slots tab does. */
public abstract class SlotsAppTest extends AppTest {
    protected static final String PHONE = "13800000021";
    protected String token;

    protected void signedIn(boolean paid) throws Exception {
        token = register(PHONE, "secret123");
        if (paid) grant(PHONE, 30, 7200);
        signIn(PHONE, "secret123");
    }

    /** The slots the stand-in holds for the signed-in merchant, through its list path. */
    protected JSONArray slots() throws Exception {
        return call("GET", slotsPath(), token, null).getJSONArray("slots");
    }

    protected String slotsPath() throws Exception {
        return "api/merchants/" + merchantId() + "/live-slots";
    }

    protected String merchantId() throws Exception {
        return call("GET", "api/me", token, null).getJSONArray("merchants").getJSONObject(0).getString("id");
    }

    protected <A extends Activity> A open(Class<A> type, String urlExtra, Intent intent) {
        return launch(type, (intent == null ? new Intent() : intent).putExtra(urlExtra, url()));
    }
}
