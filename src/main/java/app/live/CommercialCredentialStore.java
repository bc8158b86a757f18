/*
 * Keeps the signed-in commercial session in private SharedPreferences: an encrypted auth token
 * with its expiry and a pending rotation id, the username and tenant role, the selected merchant
 * with its permission keys, and a pending logout token. Nearly every method runs under the static
 * LOCK, and the static counters tokenEpoch and merchantEpoch are bumped when the token is cleared
 * or the user, token or merchant changes. Callers take a TimedLabel from snapshot, do their work,
 * and pass it back to validateSnapshot, checkSession, refreshSession or updateTokenSnapshot, which
 * refuse it once either counter has moved. Token writes are compare-and-set against the currently
 * decrypted token, and identity changes call reset to cancel DeviceProfile's scheduled work and
 * run tokenReset.
 */
package app.live;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.DecorViewWrapper;
import app.livecollector.CollectorHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;

public final class CommercialCredentialStore {
    static final String KEY_TOKEN_CIPHERTEXT = "token_ciphertext_v2";
    /**
     * Holds the second part of the encrypted token, read back as the iv; readEncryptedToken treats
     * the token as absent unless both this and the ciphertext are non-empty.
     */
    static final String KEY_TOKEN_IAT = "token_iv_v2";
    static final String KEY_PENDING_TOKEN_ROTATION_ID = "pending_token_rotation_id";
    static final String KEY_PENDING_LOGOUT_TOKEN = "pending_logout_token";
    static final String KEY_USERNAME = "username";
    static final String KEY_TENANT_ROLE = "tenant_role";
    static final String KEY_MERCHANT_ID = "merchant_id";
    static final String KEY_MERCHANT_NAME = "merchant_name";
    static final String KEY_MERCHANT_ROLE = "merchant_role";
    static final String KEY_MERCHANT_PERMISSION_KEYS = "merchant_permission_keys";
    static final String KEY_MERCHANT_CAN_MANAGE_PRODUCT = "merchant_can_manage_products";
    static final String KEY_TOKEN_CRYPTO_VERSION = "token_crypto_version";
    static final String KEY_TOKEN_EXPIRES_AT = "token_expires_at";
    /**
     * Alias of the AndroidKeyStore entry that clearToken deletes.
     */
    private static final String TOKEN_KEY_ALIAS = "obtaza-ailive-commercial-auth-v2";
    private static final int TOKEN_CRYPTO_VERSION = 2;
    public static final byte[] AUTH_TOKEN_SEED = "REPLACE_WITH_AUTH_TOKEN_SEED".getBytes(StandardCharsets.UTF_8);
    /**
     * Static, so stores built from different Contexts still serialize on one monitor; Java
     * monitors are reentrant, which lets the locked methods call each other freely.
     */
    public static final Object LOCK = new Object();
    /**
     * Moves only in clearToken; a snapshot records it in timestampMs, and any later increment
     * makes that snapshot stale.
     */
    public static final AtomicLong tokenEpoch = new AtomicLong();
    /**
     * Recorded in a snapshot's count; bumped by clearToken, clearMerchant, a username change, a
     * switch from one non-empty token to a different one, and a change of merchant id.
     */
    public static final AtomicLong merchantEpoch = new AtomicLong();
    public final SharedPreferences prefs;
    public final DecorViewWrapper cipher = new DecorViewWrapper(5);
    /**
     * Run by reset on identity changes; merchantReset runs only when the merchant is cleared or
     * its id changes.
     */
    public final BootTask tokenReset;
    public final BootTask merchantReset;

    public CommercialCredentialStore(Context context) {
        // The application context is kept so the store does not hold on to the caller's Activity
        // or Service.
        context = context.getApplicationContext();
        prefs = context.getSharedPreferences("commercial_credential_store", Context.MODE_PRIVATE);
        tokenReset = new BootTask(context, 0);
        merchantReset = new BootTask(context, 1);
    }

    public String getUsername() {
        synchronized (LOCK) {
            return prefs.getString(KEY_USERNAME, "");
        }
    }

    public String getTokenExpiresAt() {
        synchronized (LOCK) {
            return prefs.getString(KEY_TOKEN_EXPIRES_AT, "");
        }
    }

    /**
     * Both arguments must be non-null because they are trimmed. A new username bumps merchantEpoch
     * and resets; a changed tenant role with the same username only resets, so existing snapshots
     * stay valid. apply updates the in-memory values at once and writes to disk asynchronously.
     */
    public void updateUser(String username, String tenantRole) {
        synchronized (LOCK) {
            String nextUsername = username.trim();
            String nextTenantRole = tenantRole.trim();
            String currentUsername = getUsername();
            String currentTenantRole = prefs.getString(KEY_TENANT_ROLE, "");
            if (!nextUsername.equals(currentUsername)) {
                merchantEpoch.incrementAndGet();
                reset();
            } else if (!nextTenantRole.equals(currentTenantRole == null ? "" : currentTenantRole)) {
                reset();
            }
            prefs.edit()
                    .putString(KEY_USERNAME, nextUsername)
                    .putString(KEY_TENANT_ROLE, nextTenantRole)
                    .apply();
        }
    }

    /**
     * Decrypts the stored ciphertext with AUTH_TOKEN_SEED; a missing token and a decryption
     * failure both yield the empty string, so empty means no usable token.
     */
    public String getToken() {
        synchronized (LOCK) {
            DistributorInfo encrypted = readEncryptedToken();
            if (encrypted != null) {
                try {
                    return DecorViewWrapper.decrypt(AUTH_TOKEN_SEED, encrypted);
                } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                    return "";
                }
            }
            return "";
        }
    }

    public String getPendingLogoutToken() {
        synchronized (LOCK) {
            return prefs.getString(KEY_PENDING_LOGOUT_TOKEN, "");
        }
    }

    /**
     * Both arguments must be non-blank or IllegalArgumentException is thrown. Returns empty when
     * expectedToken is no longer the stored token. An existing reservation wins over rotationId,
     * so repeat calls for the same token get the first id back; a new id is written with commit
     * and returned only if that write succeeded. storeToken drops the reservation when the next
     * token is saved.
     */
    public String reservePendingTokenRotationId(String expectedToken, String rotationId) {
        synchronized (LOCK) {
            String scopedToken = requireToken(expectedToken);
            String scopedRotationId = requireToken(rotationId);
            if (!scopedToken.equals(getToken())) {
                return "";
            }
            String current = prefs.getString(KEY_PENDING_TOKEN_ROTATION_ID, "");
            if (current != null && !current.trim().isEmpty()) {
                return current.trim();
            }
            return prefs.edit()
                    .putString(KEY_PENDING_TOKEN_ROTATION_ID, scopedRotationId)
                    .commit()
                    ? scopedRotationId
                    : "";
        }
    }

    public void setPendingLogoutToken(String token) {
        synchronized (LOCK) {
            // Null becomes empty, which updateToken treats as no pending logout.
            String trimmed = token == null ? "" : token.trim();
            prefs.edit()
                    .putString(KEY_PENDING_LOGOUT_TOKEN, trimmed)
                    .apply();
        }
    }

    public void clearPendingLogout() {
        synchronized (LOCK) {
            prefs.edit()
                    .remove(KEY_PENDING_LOGOUT_TOKEN)
                    .apply();
        }
    }

    /**
     * label is the current token, timestampMs the tokenEpoch and count the merchantEpoch, read
     * together under LOCK so the three agree.
     */
    public TimedLabel snapshot() {
        synchronized (LOCK) {
            return new TimedLabel(getToken(), tokenEpoch.get(), merchantEpoch.get());
        }
    }

    /**
     * Returns null for a null or stale snapshot; otherwise a fresh snapshot whose label is the
     * token stored now, which can differ from the one passed in.
     */
    public TimedLabel validateSnapshot(TimedLabel snapshot) {
        synchronized (LOCK) {
            if (snapshot == null
                    || snapshot.timestampMs != tokenEpoch.get()
                    || snapshot.count != merchantEpoch.get()) {
                return null;
            }
            return snapshot();
        }
    }

    /**
     * Returns 3 when the snapshot is stale or the token is now empty, 1 when the token is
     * unchanged, and 2 when a different non-empty token is stored; for example, after refreshToken
     * swaps the token, which bumps neither counter, an earlier snapshot yields 2.
     */
    public int checkSession(TimedLabel snapshot) {
        synchronized (LOCK) {
            TimedLabel current = validateSnapshot(snapshot);
            if (current == null) return 3;
            if (current.label.equals(snapshot.label)) {
                return 1;
            }
            return current.label.isEmpty()
                    ? 3
                    : 2;
        }
    }

    /**
     * Arguments must satisfy updateUser. A null or empty list clears the merchant and returns 3;
     * if the stored merchant id is in the list, that entry is saved again and 1 returned;
     * otherwise the item from ViewUtils.singleItemOrNull, or the first element when that is null,
     * becomes the merchant and 2 is returned.
     */
    public int applySession(String username, String tenantRole,
            List<MerchantInfo> merchants) {
        synchronized (LOCK) {
            updateUser(username, tenantRole);
            if (merchants == null || merchants.isEmpty()) {
                clearMerchant();
                return 3;
            }
            MerchantInfo match = ViewUtils.findMatchingItem(
                    (String) getMerchant().method,
                    merchants);
            if (match != null) {
                updateMerchant(match);
                return 1;
            }
            MerchantInfo only = ViewUtils.singleItemOrNull(merchants);
            updateMerchant(only == null ? merchants.get(0) : only);
            return 2;
        }
    }

    /**
     * Returns null for a stale identity. The snapshot in the result is taken after applySession,
     * so it already carries any merchantEpoch bump that the update caused.
     */
    public CollectorHandler refreshSession(
            TimedLabel identity,
            AccountInfo account) {
        synchronized (LOCK) {
            TimedLabel current = validateSnapshot(identity);
            if (current == null) return null;
            int state = applySession(
                    (String) account.username,
                    (String) account.tenantRole,
                    (List) account.merchants);
            return new CollectorHandler(
                    state,
                    snapshot(),
                    1);
        }
    }

    /**
     * Compare-and-set: the trimmed next token is stored only if the trimmed expected token equals
     * the stored one, and blank arguments throw IllegalArgumentException. Neither counter moves,
     * so outstanding snapshots stay valid and checkSession reports them as 2.
     */
    public boolean refreshToken(
            String expectedCurrentToken,
            String nextToken,
            String expiresAt) {
        synchronized (LOCK) {
            String scopedCurrentToken = requireToken(expectedCurrentToken);
            String scopedNextToken = requireToken(nextToken);
            if (!scopedCurrentToken.equals(getToken())) {
                return false;
            }
            return storeToken(scopedNextToken, expiresAt);
        }
    }

    /**
     * expectedCurrentToken must be non-null. With a current token, encryptedToken's key field goes
     * to refreshToken as the next token and its token field as the expiry. With no current token,
     * the token is installed only when allowPendingLogoutRetry is true and no logout token is
     * pending, and a storage failure then surfaces as IllegalStateException from protectToken
     * rather than false.
     */
    public boolean updateToken(String expectedCurrentToken,
            long expectedTokenEpoch,
            boolean allowPendingLogoutRetry,
            DistributorInfo encryptedToken) {
        synchronized (LOCK) {
            if (expectedTokenEpoch != tokenEpoch.get()
                    || !expectedCurrentToken.equals(getToken())) {
                return false;
            }
            if (!expectedCurrentToken.isEmpty()) {
                return refreshToken(
                        expectedCurrentToken,
                        encryptedToken.key,
                        encryptedToken.token);
            }
            if (!allowPendingLogoutRetry
                    || !getPendingLogoutToken().isEmpty()) {
                return false;
            }
            protectToken(encryptedToken.key, encryptedToken.token);
            return true;
        }
    }

    /**
     * Runs updateToken with the identity's label and tokenEpoch and returns a snapshot taken
     * afterwards, or null when the identity is stale or the update was refused.
     */
    public TimedLabel updateTokenSnapshot(
            TimedLabel identity,
            boolean allowPendingLogoutRetry,
            DistributorInfo encryptedToken) {
        synchronized (LOCK) {
            TimedLabel current = validateSnapshot(identity);
            if (current == null || !updateToken(
                    identity.label,
                    identity.timestampMs,
                    allowPendingLogoutRetry,
                    encryptedToken)) {
                return null;
            }
            return snapshot();
        }
    }

    /**
     * merchantEpoch is bumped twice here, which validateSnapshot tolerates because it checks only
     * for inequality.
     */
    public void clearSession() {
        synchronized (LOCK) {
            clearToken();
            clearMerchant();
        }
    }

    /**
     * Both counters move first, so every outstanding snapshot is stale before the data goes.
     * Username and tenant role are removed with the token, but the merchant keys and the pending
     * logout token stay; clearSession also drops the merchant.
     */
    public void clearToken() {
        synchronized (LOCK) {
            tokenEpoch.incrementAndGet();
            merchantEpoch.incrementAndGet();
            reset();
            prefs.edit()
                    .remove(KEY_TOKEN_CIPHERTEXT)
                    .remove(KEY_TOKEN_IAT)
                    .remove(KEY_TOKEN_CRYPTO_VERSION)
                    .remove(KEY_TOKEN_EXPIRES_AT)
                    .remove(KEY_PENDING_TOKEN_ROTATION_ID)
                    .remove(KEY_USERNAME)
                    .remove(KEY_TENANT_ROLE)
                    .apply();
            // Any keystore failure is swallowed; the preference removal above has already been
            // applied by then.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                try {
                    keyStore.load(null);
                } catch (IOException e) {
                    throw new GeneralSecurityException(e);
                }
                if (keyStore.containsAlias(TOKEN_KEY_ALIAS)) {
                    keyStore.deleteEntry(TOKEN_KEY_ALIAS);
                }
            } catch (GeneralSecurityException ignored) {
            }
        }
    }

    /**
     * Unlike refreshToken this installs the token without comparing. Replacing a different
     * non-empty token bumps merchantEpoch and resets; storing a token when none was stored bumps
     * nothing. Throws IllegalArgumentException for a blank token and IllegalStateException when
     * storeToken fails.
     */
    public void protectToken(String token, String expiresAt) {
        synchronized (LOCK) {
            String scopedToken = requireToken(token);
            String previous = getToken();
            if (!previous.isEmpty() && !previous.equals(scopedToken)) {
                merchantEpoch.incrementAndGet();
                reset();
            }
            if (!storeToken(scopedToken, expiresAt)) {
                throw new IllegalStateException("Could not protect the authentication token.");
            }
        }
    }

    /**
     * Takes no lock itself; getToken calls it under LOCK and storeToken calls it after committing.
     */
    public DistributorInfo readEncryptedToken() {
        String ciphertext = prefs.getString(KEY_TOKEN_CIPHERTEXT, "");
        String iv = prefs.getString(KEY_TOKEN_IAT, "");
        if (ciphertext == null || ciphertext.isEmpty()
                || iv == null || iv.isEmpty()) {
            return null;
        }
        return new DistributorInfo(ciphertext, iv, (byte) 0);
    }

    /**
     * Round-trips the token through encrypt and decrypt before writing, commits synchronously so
     * the result reflects the disk write, then reads and decrypts the stored value again; a
     * mismatch, a failed commit or a crypto error returns false. The callers in this class hold
     * LOCK.
     */
    public boolean storeToken(String token, String expiresAt) {
        try {
            DistributorInfo encrypted = DecorViewWrapper.encrypt(AUTH_TOKEN_SEED, token);
            if (!token.equals(DecorViewWrapper.decrypt(AUTH_TOKEN_SEED, encrypted))) {
                return false;
            }
            SharedPreferences.Editor editor = prefs.edit()
                    .putString(KEY_TOKEN_CIPHERTEXT, encrypted.key)
                    .putString(KEY_TOKEN_IAT, encrypted.token)
                    .putInt(KEY_TOKEN_CRYPTO_VERSION, TOKEN_CRYPTO_VERSION)
                    .putString(
                            KEY_TOKEN_EXPIRES_AT,
                            expiresAt == null ? "" : expiresAt.trim());
            editor.remove(KEY_PENDING_TOKEN_ROTATION_ID);
            if (!editor.commit()) {
                return false;
            }
            DistributorInfo committed = readEncryptedToken();
            return committed != null
                    && token.equals(DecorViewWrapper.decrypt(AUTH_TOKEN_SEED, committed));
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Fields in order are merchant id, name, tenant role, merchant role and permission keys; other
     * methods read the id back through the method field.
     */
    public RequestBuilder getMerchant() {
        synchronized (LOCK) {
            return new RequestBuilder(
                    prefs.getString(KEY_MERCHANT_ID, ""),
                    prefs.getString(KEY_MERCHANT_NAME, ""),
                    prefs.getString(KEY_TENANT_ROLE, ""),
                    prefs.getString(KEY_MERCHANT_ROLE, ""),
                    getPermissionKeys());
        }
    }

    /**
     * A null merchant clears it. A new id bumps merchantEpoch, resets and runs merchantReset
     * before the new values are written; the same id only rewrites name, role and permissions.
     * Removing the boolean permission key makes getPermissionKeys rely on the JSON list.
     */
    public void updateMerchant(MerchantInfo merchant) {
        synchronized (LOCK) {
            if (merchant == null) {
                clearMerchant();
                return;
            }
            if (!merchant.id.equals(getMerchant().method)) {
                merchantEpoch.incrementAndGet();
                reset();
                merchantReset.run();
            }
            prefs.edit()
                    .putString(KEY_MERCHANT_ID, merchant.id)
                    .putString(KEY_MERCHANT_NAME, merchant.name)
                    .putString(KEY_MERCHANT_ROLE, merchant.note)
                    .putString(
                            KEY_MERCHANT_PERMISSION_KEYS,
                            encodePermissionKeys(merchant.items))
                    .remove(KEY_MERCHANT_CAN_MANAGE_PRODUCT)
                    .apply();
            // The exit reporter's flush is queued on its executor, not run while LOCK is held.
            synchronized (ExitReporter.class) {
                // The instance is read under ExitReporter.class, and WorkerTask mode 1 is queued
                // only when one exists.
                ExitReporter bridge = ExitReporter.instance;
                if (bridge != null) {
                    ExitReporter.executor.execute(new WorkerTask(bridge, 1));
                }
            }
        }
    }

    /**
     * merchantName must be non-null. The name changes only for the stored merchant id and only
     * when both trimmed values are non-empty; no counter moves.
     */
    public void updateMerchantName(String merchantId, String merchantName) {
        synchronized (LOCK) {
            String id = merchantId == null ? "" : merchantId.trim();
            String name = merchantName.trim();
            if (id.isEmpty()
                    || name.isEmpty()
                    || !id.equals(getMerchant().method)) {
                return;
            }
            prefs.edit()
                    .putString(KEY_MERCHANT_NAME, name)
                    .apply();
        }
    }

    /**
     * Bumps merchantEpoch and runs both resets even when no merchant is stored.
     */
    public void clearMerchant() {
        synchronized (LOCK) {
            merchantEpoch.incrementAndGet();
            reset();
            merchantReset.run();
            prefs.edit()
                    .remove(KEY_MERCHANT_ID)
                    .remove(KEY_MERCHANT_NAME)
                    .remove(KEY_MERCHANT_ROLE)
                    .remove(KEY_MERCHANT_PERMISSION_KEYS)
                    .remove(KEY_MERCHANT_CAN_MANAGE_PRODUCT)
                    .apply();
        }
    }

    /**
     * Takes no lock on LOCK itself; every caller in this class already holds it.
     */
    public void reset() {
        DeviceProfile profile = DeviceProfile.instance;
        if (profile != null) {
            // In its sync role DeviceProfile keeps the lock in model, the generation in sdkInt, the
            // retry count in appVersionCode, the pending snapshot in appVersionName and the
            // scheduled task in osVersion.
            synchronized (profile.model) {
                // Under profile.model's monitor the generation moves forward, the retry count and
                // pending snapshot are dropped, and a scheduled task is cancelled with
                // interruption and forgotten.
                profile.sdkInt++;
                profile.appVersionCode = 0;
                profile.appVersionName = null;
                Future<?> scheduled = (ScheduledFuture<?>) profile.osVersion;
                if (scheduled != null) {
                    scheduled.cancel(true);
                    profile.osVersion = null;
                }
            }
        }
        tokenReset.run();
    }

    /**
     * Decodes the JSON array, trimming values and dropping blanks and duplicates in first-seen
     * order; for example [" a","b","a",""] gives [a, b]. Malformed JSON gives an empty list. With
     * no JSON value, the boolean key maps to the single key merchant.manage.
     */
    public List<String> getPermissionKeys() {
        String encoded = prefs.getString(KEY_MERCHANT_PERMISSION_KEYS, "");
        if (encoded != null && !encoded.trim().isEmpty()) {
            try {
                JSONArray array = new JSONArray(encoded);
                Set<String> values = new LinkedHashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    String value = array.getString(i).trim();
                    if (!value.isEmpty()) values.add(value);
                }
                return Collections.unmodifiableList(new ArrayList<>(values));
            } catch (JSONException ignored) {
                return Collections.emptyList();
            }
        }
        return prefs.getBoolean(KEY_MERCHANT_CAN_MANAGE_PRODUCT, false)
                ? Collections.singletonList("merchant.manage")
                : Collections.emptyList();
    }

    /**
     * A null list encodes as []; null and blank entries are dropped and duplicates merged, so
     * ["x", " x ", null] encodes to ["x"].
     */
    public static String encodePermissionKeys(List<String> keys) {
        JSONArray array = new JSONArray();
        if (keys == null) return array.toString();
        Set<String> values = new LinkedHashSet<>();
        for (String value : keys) {
            String trimmed = value == null ? "" : value.trim();
            if (!trimmed.isEmpty()) values.add(trimmed);
        }
        for (String value : values) array.put(value);
        return array.toString();
    }

    /**
     * Every token and rotation id in this class passes through here, so comparisons and stored
     * values use the trimmed form.
     */
    public static String requireToken(String token) {
        String trimmed = token == null ? "" : token.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Authentication token is required.");
        }
        return trimmed;
    }
}
