package com.obtaza.ailive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import app.live.CommercialCredentialStore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/** The main screen rotates a token that expires within 7 days, and keeps one that does not. */
public class MainActivityTest extends AppTest {
    CommercialCredentialStore store;
    String before;

    MainActivity resumeMainWithExpiry(long daysLeft) throws Exception {
        register("13800030001", "secret1");
        Intent main = signIn("13800030001", "secret1");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("commercial_credential_store", 0);
        prefs.edit().putString("token_expires_at", Instant.now().plus(daysLeft, ChronoUnit.DAYS).toString()).commit();
        store = new CommercialCredentialStore(RuntimeEnvironment.getApplication());
        before = store.getToken();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    @Test
    public void tokenNearExpiryIsRotatedThroughTheBackend() throws Exception {
        resumeMainWithExpiry(2);
        await(() -> !store.getToken().equals(before));
        assertTrue(Instant.parse(store.getTokenExpiresAt()).isAfter(Instant.now().plus(7, ChronoUnit.DAYS)));
        assertEquals("TOKEN_INVALID", call("GET", "api/me", before, null).getJSONObject("error").getString("code"));
        assertEquals(200, http.newCall(new okhttp3.Request.Builder().url(url() + "/api/me")
                .header("Authorization", "Bearer " + store.getToken()).build()).execute().code());
    }

    @Test
    public void tokenWithMoreThanAWeekLeftIsKept() throws Exception {
        MainActivity main = resumeMainWithExpiry(8);
        assertFalse(main.refreshInFlight);
        assertEquals(before, store.getToken());
    }
}
