/*
 * Holds either a draft-sync identity or an import's progress, depending on which constructor built
 * it, sharing one set of Object fields. The all-string constructor and fromJson trim each value;
 * toKeyString, toHashBytes, sameAs and toJson cast those fields back to String. The second
 * constructor stores an item list and three view objects instead, and the count methods cast
 * baseAssetId to a list. Calling a method on an instance built by the other constructor throws
 * ClassCastException.
 */
package app.live;

import app.sheet.SheetAnimator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncSnapshot {
    public final String actorId;
    public final String tenantRole;
    public final String merchantId;
    public final String liveSlotId;
    /**
     * Either a trimmed String or, from the second constructor, the item list; the three fields
     * below hold either strings or view objects.
     */
    public final Object baseAssetId;
    public final Object baseAssetHash;
    public final Object candidateHash;
    public final Object contentHash;

    public SyncSnapshot(String actorId, String tenantRole, String merchantId, String liveSlotId, String baseAssetId, String baseAssetHash, String candidateHash, String contentHash) {
        // Each value goes through trimOrEmpty, so every string field is non-null here.
        this.actorId = DraftRecoveryStore.trimOrEmpty(actorId);
        this.tenantRole = DraftRecoveryStore.trimOrEmpty(tenantRole);
        this.merchantId = DraftRecoveryStore.trimOrEmpty(merchantId);
        this.liveSlotId = DraftRecoveryStore.trimOrEmpty(liveSlotId);
        this.baseAssetId = DraftRecoveryStore.trimOrEmpty(baseAssetId);
        this.baseAssetHash = DraftRecoveryStore.trimOrEmpty(baseAssetHash);
        this.candidateHash = DraftRecoveryStore.trimOrEmpty(candidateHash);
        this.contentHash = DraftRecoveryStore.trimOrEmpty(contentHash);
    }

    /**
     * Only actorId and tenantRole get a null-to-empty default here; merchantId and liveSlotId are
     * stored as given.
     */
    public SyncSnapshot(String actorId, String tenantRole, String merchantId, ArrayList items, ViewState viewState, SheetAnimator animator, GoLiveStartController controller, String liveSlotId) {
        this.actorId = actorId == null ? "" : actorId;
        this.tenantRole = tenantRole == null ? "" : tenantRole;
        this.merchantId = merchantId;
        this.baseAssetId = ListUtils.copyOf(items);
        this.baseAssetHash = viewState;
        this.candidateHash = animator;
        this.contentHash = controller;
        this.liveSlotId = liveSlotId;
    }

    /**
     * A null object returns null, and each missing key reads as an empty string before the
     * constructor trims it.
     */
    public static SyncSnapshot fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new SyncSnapshot(
                object.optString("actorId", ""),
                object.optString("tenantRole", ""),
                object.optString("merchantId", ""),
                object.optString("liveSlotId", ""),
                object.optString("baseAssetId", ""),
                object.optString("baseAssetHash", ""),
                object.optString("candidateHash", ""),
                object.optString("contentHash", ""));
    }

    /**
     * Counts items labelled "failed" unless their value is "skipped". Example: failed/skipped,
     * failed/timeout and read/x give 1.
     */
    public int countFailed() {
        int count = 0;
        for (SettingsItem item : (List<SettingsItem>) this.baseAssetId) {
            if ("failed".equals(item.label)) {
                if ("failed".equals(item.label) && "skipped".equals(item.value)) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    public String toKeyString() {
        // Newline-joined, with all eight fields in declaration order; sameAs compares this text.
        return this.actorId + '\n' + this.tenantRole + '\n' + this.merchantId + '\n' + this.liveSlotId + '\n' + (String) this.baseAssetId
                + '\n' + (String) this.baseAssetHash + '\n' + (String) this.candidateHash + '\n' + (String) this.contentHash;
    }

    public byte[] toHashBytes() {
        StringBuilder builder = new StringBuilder();
        // Unlike toKeyString, liveSlotId is left out, so two snapshots differing only in slot id
        // give the same bytes.
        return (builder
                .append(this.actorId)
                .append('\n')
                .append(this.tenantRole)
                .append('\n')
                .append(this.merchantId)
                .append('\n')
                .append((String) this.baseAssetId)
                .append('\n')
                .append((String) this.baseAssetHash)
                .append('\n')
                .append((String) this.candidateHash)
                .append('\n')
                .append((String) this.contentHash))
                .toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Read links whose goods are not yet organized into the import's result. */
    public int pendingCount() {
        int count = 0;
        for (SettingsItem item : (List<SettingsItem>) this.baseAssetId) {
            // An item must be labelled "read" and enabled to count; countRead below drops the
            // enabled test, so it is never smaller than this count.
            if ("read".equals(item.label) && item.enabled) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts every item labelled "read", enabled or not.
     */
    public int countRead() {
        int count = 0;
        for (SettingsItem item : (List<SettingsItem>) this.baseAssetId) {
            if ("read".equals(item.label)) {
                count++;
            }
        }
        return count;
    }

    public boolean sameAs(SyncSnapshot other) {
        // A null other gives false; otherwise all eight fields must match as joined text.
        return other != null && this.toKeyString().equals(other.toKeyString());
    }

    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("actorId", this.actorId)
                    .put("tenantRole", this.tenantRole)
                    .put("merchantId", this.merchantId)
                    .put("liveSlotId", this.liveSlotId)
                    .put("baseAssetId", (String) this.baseAssetId)
                    .put("baseAssetHash", (String) this.baseAssetHash)
                    .put("candidateHash", (String) this.candidateHash)
                    .put("contentHash", (String) this.contentHash);
        } catch (JSONException exception) {
            // JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(exception);
        }
    }
}
