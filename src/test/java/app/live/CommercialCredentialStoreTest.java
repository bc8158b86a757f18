package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/** The session token is kept sealed, replaced only compare-and-set, and a cleared session refuses older snapshots. */
public class CommercialCredentialStoreTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTokenIsSealedAtRestAndUnreadableCiphertextReadsAsSignedOut() {
        CommercialCredentialStore store = new CommercialCredentialStore(context);
        assertTrue(store.storeToken("token-abc-123", " 2027-01-01T00:00:00Z "));
        assertFalse(store.prefs.getAll().toString().contains("token-abc-123"));
        CommercialCredentialStore other = new CommercialCredentialStore(context);
        assertEquals("token-abc-123", other.getToken());
        assertEquals("2027-01-01T00:00:00Z", other.getTokenExpiresAt());
        DistributorInfo sealed = store.readEncryptedToken();
        String altered = (sealed.key.charAt(0) == 'A' ? "B" : "A") + sealed.key.substring(1);
        store.prefs.edit().putString(findKey(store, sealed.key), altered).commit();
        assertEquals("", other.getToken());
    }

    @Test
    public void rotationIsCompareAndSetAndClearingRefusesOlderSnapshots() {
        CommercialCredentialStore store = new CommercialCredentialStore(context);
        store.protectToken("first-token", "");
        TimedLabel before = store.snapshot();
        assertFalse(store.refreshToken("someone-else", "second-token", ""));
        assertEquals(1, store.checkSession(before));
        assertTrue(store.refreshToken("first-token", "second-token", ""));
        assertEquals("second-token", store.getToken());
        assertEquals(2, store.checkSession(before));
        store.clearSession();
        assertEquals("", store.getToken());
        assertEquals(3, store.checkSession(before));
        assertFalse(store.getMerchant().isReady());
    }

    private static String findKey(CommercialCredentialStore store, String value) {
        for (java.util.Map.Entry<String, ?> entry : store.prefs.getAll().entrySet()) {
            if (value.equals(entry.getValue())) return entry.getKey();
        }
        throw new AssertionError("ciphertext not stored");
    }
}
