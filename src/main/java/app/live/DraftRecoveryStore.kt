/*
 * Keeps several unrelated kinds of state in two untyped slots, but most of the code is an
 * encrypted draft recovery store over SharedPreferences. In that store, a JSON index under "index"
 * lists each handle with its scope and fingerprint, and the sealed blob for a handle lives under
 * "cipher.v2.<handle>" and "iv.v2.<handle>". Draft operations call ensureLoaded first so that
 * legacy entries are upgraded once, then read the index with listEntries and rewrite it through
 * writeIndex after changing the blobs. A separate page cache, the layout getInstance builds, keeps
 * JSON records in a PreferenceCache whose memory map, evicted set and preferences are read by
 * readCache and written by putCache under the store's lock. The remaining methods serve other
 * kinds: a two-request voice preview download, WebSocket open and release callbacks, status
 * updates posted to the UI thread, and small key and hash helpers.
 */
package app.live

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.EditText
import androidx.emoji2.viewsintegration.EmojiEditTextHelper
import android.widget.TextView
import com.obtaza.ailive.AssistantForegroundService
import com.obtaza.ailive.VoiceCloneActivity
import okhttp3.RequestBody.Companion.toRequestBody
import app.sheet.SheetAnimator
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import okhttp3.WebSocket
import app.common.ItemFactory
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Each instance holds two untyped slots, primary and secondary, whose contents depend on kind. Each
 * constructor fixes kind and what the slots hold, and each method casts them to the types it
 * expects. Calling a method that belongs to another kind fails with ClassCastException or
 * NullPointerException rather than doing anything useful.
 */
class DraftRecoveryStore : CloneStatusListener, SessionCallback {
    /**
     * Set once by each constructor. Among the methods here, only toString reads it back, to choose
     * the Bounds format for kind 3.
     */
    @JvmField
    val kind: Int

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    /**
     * Only the kind is set, and both slots stay null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * The owner goes into secondary and the target into primary, which is the reverse of the
     * parameter order. This matches how onOpened, onReleased and onStatus cast the slots.
     */
    constructor(owner: ContextWrapper, target: Any?, kind: Int) {
        this.kind = kind
        secondary = owner
        primary = target
    }

    constructor(firstValue: Any?, kind: Int, secondValue: Any?) {
        this.kind = kind
        primary = firstValue
        secondary = secondValue
    }

    /**
     * The set starts empty. collectActiveNames keeps only the option titles that are present in
     * it.
     */
    constructor(group: SheetAnimator) {
        kind = 11
        secondary = LinkedHashSet<Any?>()
        primary = group
    }

    /**
     * A null client is rejected before any slot is set. The WavPlayer created here is what
     * releaseResources stops.
     */
    constructor(client: VoiceProfileClient?) {
        kind = 18
        if (client == null) {
            throw IllegalArgumentException("voiceClient is required.")
        }
        primary = client
        secondary = WavPlayer()
    }

    /**
     * Kind 0 is the page cache layout that getInstance builds. Mode 0 is Context.MODE_PRIVATE, and
     * the preferences file is named "page_data_cache_v1".
     */
    constructor(context: Context) {
        kind = 0
        val store = PreferenceCache(context.applicationContext.getSharedPreferences("page_data_cache_v1", 0))
        val clock = ItemFactory(18)
        primary = store
        secondary = clock
    }

    /**
     * The arguments are reordered for UsageQuota: rangeStart and rangeEnd come first and start and
     * end come later. For the label, " x " is stored as "x", and a blank or null label is stored
     * as null.
     */
    constructor(start: Long, end: Long, rangeStart: Long, rangeEnd: Long, text: String?, total: Long, label: String?) {
        kind = 9
        primary = UsageQuota(rangeStart, rangeEnd, text, start, end, total)
        secondary = if (label != null && label.trim { it <= ' ' }.isNotEmpty()) label.trim { it <= ' ' } else null
    }

    constructor(editText: EditText) {
        kind = 19
        primary = editText
        secondary = EmojiEditTextHelper(editText)
    }

    /**
     * The stored list is whatever ListUtils.copyOf returns for the given items.
     */
    constructor(items: ArrayList<*>, label: String?) {
        kind = 6
        primary = ListUtils.copyOf(items)
        secondary = label
    }

    /**
     * This is the recovery store layout. The preferences file holds the index and the sealed
     * blobs, and every encrypt and decrypt goes through the ledger's period field. The ledger is
     * created before the null check on the preferences.
     */
    constructor(activity: AppCompatActivity) {
        kind = 14
        val preferences: SharedPreferences? = activity.applicationContext
            .getSharedPreferences("reference_script_recovery_store", 0)
        val codec = PlaybackAttemptLedger(9)
        if (preferences == null) {
            throw IllegalArgumentException("Recovery persistence is required.")
        }
        primary = preferences
        secondary = codec
    }

    /**
     * Kind 15 holds a map and a set, and kind 21 holds two SparseIntArrays, of which clearCache
     * empties only the first. Any other kind gets a one-thread executor whose queue holds one
     * task. With AbortPolicy, a further submission while one task runs and one waits throws
     * RejectedExecutionException.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            15 -> {
                primary = HashMap<Any?, Any?>()
                secondary = HashSet<Any?>()
            }
            21 -> {
                primary = SparseIntArray()
                secondary = SparseIntArray()
            }
            else -> primary = ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue<Runnable>(1), NamedThreadFactory(0),
                ThreadPoolExecutor.AbortPolicy()
            )
        }
    }

    companion object {
        /**
         * The field is volatile so that the unlocked read in getInstance sees a fully constructed
         * store.
         */
        @Volatile
        @JvmField
        var instance: DraftRecoveryStore? = null

        /**
         * Builds the plaintext that saveDraft encrypts. The scope fields sit at the top level,
         * which is why parseDraft can pass the whole decrypted object to SyncSnapshot.fromJson. A
         * null visibleText or operationId becomes "". A null handle or null hash field is left
         * out, because org.json drops a key whose value is null.
         */
        @JvmStatic
        fun dispatchRecoveryKey(scope: SyncSnapshot, visibleText: String?, operationId: String?, handle: String?): String {
            return try {
                JSONObject().put("handle", handle).put("actorId", scope.actorId).put("tenantRole", scope.tenantRole)
                    .put("merchantId", scope.merchantId).put("liveSlotId", scope.liveSlotId)
                    .put("baseAssetId", scope.baseAssetId as String?)
                    .put("baseAssetHash", scope.baseAssetHash as String?)
                    .put("candidateHash", scope.candidateHash as String?)
                    .put("contentHash", scope.contentHash as String?).put("visibleText", visibleText ?: "")
                    .put("operationId", operationId ?: "").toString()
            } catch (e: JSONException) {
                throw IllegalArgumentException(e)
            }
        }

        /**
         * Null hashes the same as "". Each byte is masked with 0xff before formatting, so a byte
         * of -1 gives "ff" and not a sign-extended value. The result is always 64 lowercase hex
         * characters.
         */
        @JvmStatic
        fun sha256Hex(value: String?): String {
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest((value ?: "").toByteArray(StandardCharsets.UTF_8))
                val builder = StringBuilder(digest.size * 2)
                for (b in digest) {
                    builder.append(String.format(Locale.ROOT, "%02x", b.toInt() and 0xff))
                }
                return builder.toString()
            } catch (e: NoSuchAlgorithmException) {
                throw IllegalStateException(e)
            }
        }

        /**
         * Double-checked locking on the volatile instance. Only the primary call's context is used,
         * and only its application context is kept.
         */
        @JvmStatic
        fun getInstance(context: Context?): DraftRecoveryStore {
            if (context == null) {
                throw IllegalArgumentException("Context is required.")
            }
            // This is the fast path: once the store exists, no lock is taken and the context
            // argument is ignored.
            val current = instance
            if (current != null) {
                return current
            }
            synchronized(DraftRecoveryStore::class.java) {
                // The null check is repeated inside the lock so that two threads racing past the
                // fast path build only one store.
                var created = instance
                if (created == null) {
                    created = DraftRecoveryStore(context)
                    instance = created
                }
                return created
            }
        }

        // Number of groups needed to lay out itemCount items spanCount at a time.
        @JvmStatic
        fun countSpanGroups(itemCount: Int, spanCount: Int): Int {
            // Counts items into a partly filled group and closes the group when it reaches
            // spanCount.
            var filled = 0
            var groups = 0
            for (index in 0 until itemCount) {
                filled++
                if (filled == spanCount) {
                    groups++
                    filled = 0
                } else if (filled > spanCount) {
                    groups++
                    filled = 1
                }
            }
            // A trailing partial group counts as one more group. For example, 5 items with
            // spanCount 2 close groups after items 2 and 4, leave filled at 1, and return 3. Zero
            // items return 0.
            return if (filled > 0) groups + 1 else groups
        }

        /**
         * The merchant id is trimmed primary, so " m1 " gives "mls_legacy_m1" and null gives
         * "mls_legacy_".
         */
        @JvmStatic
        fun legacyLiveSlotId(merchantId: String?): String {
            return "mls_legacy_" + trimOrEmpty(merchantId)
        }

        @JvmStatic
        fun containsHumanIntent(value: String?): Boolean {
            // Matching is case-insensitive on the lowercased text, so "SaveIntent" or
            // "{\"IntentId\":1}" both count. Null or empty text never matches.
            if (value != null && value.isNotEmpty()) {
                val lower = value.lowercase(Locale.getDefault())
                return lower.contains("\"intentid\"") || lower.contains("start-intent") || lower.contains("saveintent")
                        || lower.contains("humanintent")
            }
            return false
        }

        @JvmStatic
        fun requirePageKey(page: String?): String {
            // Characters up to and including space are trimmed, so a null, empty or
            // whitespace-only page is rejected.
            val key = if (page == null) "" else page.trim { it <= ' ' }
            if (key.isEmpty()) {
                throw IllegalArgumentException("Page cache key is required.")
            }
            return key
        }

        /**
         * For example, page " home " with a blank variant gives "home:empty". A non-blank variant
         * gives "home:" followed by the primary 24 hex characters of its SHA-256.
         */
        @JvmStatic
        fun pageCacheKey(page: String?, variant: String?): String {
            val builder = StringBuilder().append(requirePageKey(page)).append(":")
            val variantKey = if (variant == null) "" else variant.trim { it <= ' ' }
            return builder.append(if (variantKey.isEmpty()) "empty" else sha256Hex(variantKey).substring(0, 24))
                .toString()
        }

        /**
         * A blank or null report name maps to the shared "empty" slot. Any other name uses the
         * primary 24 hex characters of its SHA-256.
         */
        @JvmStatic
        fun statsReportKey(report: String?): String {
            val builder = StringBuilder("stats.report.")
            val reportKey = if (report == null) "" else report.trim { it <= ' ' }
            // For example, " weekly " becomes "stats.report." followed by 24 hex characters and
            // then ".v1", and a blank name becomes "stats.report.empty.v1".
            return builder.append(if (reportKey.isEmpty()) "empty" else sha256Hex(reportKey).substring(0, 24)).append(".v1").toString()
        }

        @JvmStatic
        fun scopeFingerprint(scope: SyncSnapshot, visibleText: String?): String {
            // The newline separates the scope key from the text before hashing, so a changed draft
            // text gives a new fingerprint for the same scope. Formatter renders a negative byte
            // as its unsigned value, so the output is 64 hex characters like sha256Hex.
            val source = StringBuilder().append(scope.toKeyString()).append("\n").append(visibleText ?: "").toString()
            try {
                val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(StandardCharsets.UTF_8))
                val builder = StringBuilder(digest.size * 2)
                for (b in digest) {
                    builder.append(String.format("%02x", b))
                }
                return builder.toString()
            } catch (e: NoSuchAlgorithmException) {
                throw IllegalStateException("SHA-256 is required.", e)
            }
        }

        @JvmStatic
        fun pageEntryKey(scope: MessageText, page: String): String {
            // The page name is hashed together with the scope text, so the same page under two
            // scopes maps to two separate records. The key length is fixed no matter how long the
            // inputs are.
            return "entry." + sha256Hex(scope.text + "\n" + page)
        }

        @JvmStatic
        fun cipherKey(handle: String?): String {
            // Kotlin string concatenation turns a null handle into the text "null" here and in
            // ivKey.
            return "cipher.v2." + handle
        }

        @JvmStatic
        fun trimOrEmpty(value: String?): String {
            if (value == null) {
                return ""
            }
            return value.trim { it <= ' ' }
        }

        @JvmStatic
        fun ivKey(handle: String?): String {
            return "iv.v2." + handle
        }

        /**
         * Replaces the whole index with the given entries in their given order. Every element must
         * be a RecoveryEntry or the cast fails. Nothing is written until the caller commits or
         * applies the editor.
         */
        @JvmStatic
        fun writeIndex(editor: SharedPreferences.Editor, entries: ArrayList<*>) {
            val array = JSONArray()
            val size = entries.size
            var index = 0
            while (index < size) {
                val item = entries[index]
                index++
                val entry = item as RecoveryEntry
                val json: JSONObject
                try {
                    json = JSONObject().put("handle", entry.handle).put("fingerprint", entry.fingerprint)
                        .put("scope", entry.scope.toJson())
                } catch (e: JSONException) {
                    throw IllegalArgumentException(e)
                }
                array.put(json)
            }
            editor.putString("index", array.toString())
        }
    }

    /**
     * This runs at most once per preferences file. After schema 2 is stored, every later call
     * returns immediately. Every draft operation calls it primary, so they all work on upgraded
     * entries.
     */
    @Synchronized
    fun ensureLoaded() {
        val preferences = primary as SharedPreferences
        var index = 0
        if (preferences.getInt("schema", 0) >= 2) {
            return
        }
        val kept = ArrayList<Any?>()
        // Removals and rewrites collect in this one editor, so nothing reaches disk until the
        // commit below.
        val editor = (primary as SharedPreferences).edit()
        val entries = listEntries()
        val size = entries.size
        while (index < size) {
            val item = entries[index]
            index++
            val entry = item as RecoveryEntry
            // Entries whose stored scope has no liveSlotId are flagged legacy by listEntries. Only
            // those are rewritten.
            if (!entry.legacy) {
                kept.add(entry)
                continue
            }
            val upgraded = upgradeLegacyEntry(entry, editor)
            if (upgraded != null) {
                kept.add(upgraded)
                continue
            }
            val handle = entry.handle
            // A legacy entry that could not be upgraded loses its ciphertext and IV. It is also
            // left out of the rewritten index.
            editor.remove(cipherKey(handle)).remove(ivKey(handle))
        }
        writeIndex(editor, kept)
        // The schema flag goes into the same commit as the new index, so both are stored together.
        // commit writes synchronously before ensureLoaded returns.
        editor.putInt("schema", 2)
        editor.commit()
    }

    @Throws(VoiceServiceException::class)
    fun fetchPreviewAudio(request: TrialListenContext, authToken: String?): ByteArray {
        // This method does two requests. The first is a POST that returns an audio ticket, and the
        // second is a GET for the audio using that ticket's path and headers.
        val client = primary as VoiceProfileClient
        val baseUrl = request.performanceMode
        val merchantId = request.secondaryVoiceProfileVersionId
        val versionId = request.ttsModelVersion
        // Each call sends a fresh random device session id.
        val sessionId = UUID.randomUUID().toString()
        val body = JSONObject()
        VoiceProfileClient.putUnchecked(
            body, "deviceSessionId",
            VoiceProfileClient.requireNonEmpty(sessionId, "\u7f3a\u5c11\u8bbe\u5907\u4f1a\u8bdd\u6807\u8bc6\u3002")
        )
        val ticketBuilder = RequestBuilder(6)
        ticketBuilder.setUrl(
            LiveHelpers.resolveBackendUrl(
                baseUrl,
                "api/merchants/" + VoiceProfileClient.requireValidId(merchantId, "merchantId") + "/voice-profile-versions/"
                        + VoiceProfileClient.requireValidId(versionId, "versionId") + "/preview"
            )
        )
        ticketBuilder.addHeader("Authorization", VoiceProfileClient.checkToken(authToken))
        ticketBuilder.setMethod("POST", body.toString().toRequestBody(VoiceProfileClient.JSON_TYPE))
        val response = VoiceProfileClient.execute(ticketBuilder.build(), client.client)
        val ticket: ServerAddress
        try {
            // A JSON failure in the ticket becomes a VoiceServiceException with code 0 and
            // "INVALID_RESPONSE".
            ticket = VoiceProfileClient.parseAudioAuthorization(response)
        } catch (e: JSONException) {
            throw VoiceServiceException(0, "INVALID_RESPONSE", "\u8bd5\u542c\u54cd\u5e94\u683c\u5f0f\u4e0d\u6b63\u786e\u3002")
        }
        val audioBase = request.performanceMode
        val audioBuilder = RequestBuilder(6)
        // Leading slashes are stripped so that the path is passed as a relative path. For example,
        // "//audio/a.wav" becomes "audio/a.wav".
        var path = ticket.primary.trim { it <= ' ' }
        while (path.startsWith("/")) {
            path = path.substring(1)
        }
        audioBuilder.setUrl(LiveHelpers.resolveBackendUrl(audioBase, path))
        audioBuilder.addHeader("Authorization", VoiceProfileClient.checkToken(authToken))
        // The second and third ticket fields become the audio authorization and device session
        // headers for the download.
        audioBuilder.addHeader("x-audio-authorization", ticket.secondary)
        audioBuilder.addHeader("x-device-session-id", ticket.tertiary)
        audioBuilder.useGet()
        val audioRequest = audioBuilder.build()
        try {
            // The download uses shortClient, while the ticket request above used client.client.
            val result = client.shortClient.newCall(audioRequest).execute()
            val bytes: ByteArray = try {
                val code = result.code
                val payload = result.body
                // The body is read before the status is checked. A missing body counts as zero
                // bytes, so a successful response without a body ends as PREVIEW_DOWNLOAD_EMPTY.
                val data = if (payload == null) ByteArray(0) else payload.bytes()
                if (!result.isSuccessful) {
                    throw VoiceServiceException(code, "PREVIEW_DOWNLOAD_FAILED", "\u8bd5\u542c\u97f3\u9891\u4e0b\u8f7d\u5931\u8d25\u3002")
                }
                if (data.isEmpty()) {
                    throw VoiceServiceException(code, "PREVIEW_DOWNLOAD_EMPTY", "\u8bd5\u542c\u97f3\u9891\u4e3a\u7a7a\u3002")
                }
                data
            } catch (e: Throwable) {
                try {
                    result.close()
                } catch (suppressed: Throwable) {
                    e.addSuppressed(suppressed)
                }
                throw e
            }
            result.close()
            return bytes
        } catch (e: IOException) {
            throw VoiceServiceException(
                0, "NETWORK_ERROR",
                "\u65e0\u6cd5\u4e0b\u8f7d\u8bd5\u542c\u97f3\u9891\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u548c\u672c\u5730\u670d\u52a1\u3002"
            )
        }
    }

    /**
     * Uses the kind 21 layout. Only the first SparseIntArray is cleared.
     */
    fun clearCache() {
        (primary as SparseIntArray).clear()
    }

    /**
     * Returns null whenever "auth_locked" is set, even if matching drafts exist. Otherwise it
     * returns the primary matching entry in index order whose blob decrypts and parses.
     */
    fun findByKey(scope: SyncSnapshot): RecoveredDraft? {
        synchronized(this) {
            ensureLoaded()
            var index: Int
            val locked: Boolean
            // This nested lock is on the same monitor that is already held, so it re-enters
            // without blocking.
            synchronized(this) {
                val preferences = primary as SharedPreferences
                index = 0
                locked = preferences.getBoolean("auth_locked", false)
            }
            if (locked) {
                return null
            }
            // Entries are checked in index order. Because upsertEntry appends, the most recently
            // saved scope is placed at the end.
            val entries = listEntries()
            val size = entries.size
            while (index < size) {
                val item = entries[index]
                index++
                val entry = item as RecoveryEntry
                if (!entry.scope.sameAs(scope)) {
                    continue
                }
                val draft = decryptEntry(entry)
                if (draft != null) {
                    return draft
                }
            }
            return null
        }
    }

    /**
     * Decrypts a legacy blob using scope.toHashBytes() as the key and rebuilds the scope with a
     * legacy liveSlotId. It then re-encrypts the blob under the new scope's key string. The writes
     * go to the caller's editor, which ensureLoaded commits. Null means the blob is missing,
     * contains intent markers, or fails to decrypt or parse, and the caller then deletes the
     * entry.
     */
    fun upgradeLegacyEntry(entry: RecoveryEntry, editor: SharedPreferences.Editor): RecoveryEntry? {
        val codec = secondary as PlaybackAttemptLedger
        val handle = entry.handle
        val scope = entry.scope
        val sealed = readSealed(cipherKey(handle), ivKey(handle))
        if (sealed != null) {
            try {
                val keyBytes = scope.toHashBytes()
                // A null candidateHash makes this cast throw. The RuntimeException catch below
                // turns that into a null result.
                val candidateHash = scope.candidateHash as String
                val json = (codec.period as PlaybackAttemptLedger).decrypt(keyBytes, sealed)
                if (!containsHumanIntent(json)) {
                    val parsed = JSONObject(json)
                    val visibleText = parsed.optString("visibleText", "")
                    val operationId = parsed.optString("operationId", "")
                    val empty = candidateHash.isEmpty()
                    val merchantId = scope.merchantId
                    // For merchant "m1" with an empty candidate hash, the new scope gets
                    // liveSlotId "mls_legacy_m1", "script" and "legacy". With a non-empty hash it
                    // gets "candidate" and the hash itself.
                    val upgraded = SyncSnapshot(
                        scope.actorId, scope.tenantRole, merchantId, legacyLiveSlotId(merchantId),
                        if (!empty) "candidate" else "script", if (empty) "legacy" else candidateHash,
                        scope.candidateHash as String?, scope.contentHash as String?
                    )
                    val payload = dispatchRecoveryKey(upgraded, visibleText, operationId, handle)
                    val bytes = upgraded.toKeyString().toByteArray(StandardCharsets.UTF_8)
                    val resealed = (codec.period as PlaybackAttemptLedger).encrypt(bytes, payload)
                    editor.putString(cipherKey(handle), resealed.key).putString(ivKey(handle), resealed.token)
                    // The fingerprint is recomputed from the recovered visible text, and the entry
                    // is no longer marked legacy.
                    return RecoveryEntry(handle, upgraded, scopeFingerprint(upgraded, visibleText), false)
                }
            } catch (e: GeneralSecurityException) {
                // Unreadable legacy entries are not upgraded.
            } catch (e: JSONException) {
            } catch (e: RuntimeException) {
            }
        }
        return null
    }

    @Synchronized
    fun saveDraft(scope: SyncSnapshot, visibleText: String?): String {
        ensureLoaded()
        // The draft text is rejected before any index read or write, so text that contains intent
        // markers is never stored.
        if (containsHumanIntent(visibleText) || containsHumanIntent("")) {
            throw IllegalArgumentException("human intent must not enter recovery.")
        }
        val entries = listEntries()
        val size = entries.size
        var index = 0
        var handle: String?
        while (true) {
            if (index >= size) {
                handle = ""
                break
            }
            val item = entries[index]
            index++
            val entry = item as RecoveryEntry
            if (entry.scope.sameAs(scope)) {
                handle = entry.handle
                break
            }
        }
        if (handle == null || handle.isEmpty()) {
            // A new scope gets "rsr_" followed by a random UUID.
            handle = "rsr_" + UUID.randomUUID()
        }
        val payload = dispatchRecoveryKey(scope, visibleText, "", handle)
        val codec = secondary as PlaybackAttemptLedger
        val key = scope.toKeyString()
        val charset: Charset = StandardCharsets.UTF_8
        val keyBytes = key.toByteArray(charset)
        // The encryption key material is the UTF-8 bytes of scope.toKeyString(), so only a scope with the
        // same key can decrypt this draft later.
        val sealed = (codec.period as PlaybackAttemptLedger).encrypt(keyBytes, payload)
        // The sealed payload is decrypted again in memory, and it must equal the plaintext before
        // anything is written to disk.
        var verified = false
        try {
            val verifier = secondary as PlaybackAttemptLedger
            val bytes = scope.toKeyString().toByteArray(charset)
            verified = payload == (verifier.period as PlaybackAttemptLedger).decrypt(bytes, sealed)
        } catch (e: GeneralSecurityException) {
            // A failed round trip leaves the draft unverified.
        } catch (e: RuntimeException) {
        }
        if (!verified) {
            throw IllegalStateException("Could not verify recovery draft encryption.")
        }
        // commit is synchronous and returns false if the write failed, and that is turned into an
        // exception.
        if (!(primary as SharedPreferences).edit().putString(cipherKey(handle), sealed.key)
                .putString(ivKey(handle), sealed.token).commit()
        ) {
            throw IllegalStateException("Could not persist recovery draft.")
        }
        // The stored blob is read back from preferences and decrypted once more, to confirm the
        // persisted copy and not only the in-memory result.
        val stored = readSealed(cipherKey(handle), ivKey(handle))
        val matches: Boolean
        if (stored != null) {
            matches = try {
                val verifier = secondary as PlaybackAttemptLedger
                val bytes = scope.toKeyString().toByteArray(StandardCharsets.UTF_8)
                payload == (verifier.period as PlaybackAttemptLedger).decrypt(bytes, stored)
            } catch (e: GeneralSecurityException) {
                false
            } catch (e: RuntimeException) {
                false
            }
        } else {
            matches = false
        }
        if (!matches) {
            throw IllegalStateException("Could not verify persisted recovery draft.")
        }
        // The index is updated only after the blob has been stored and verified twice, so a
        // failure above never adds an index entry for a missing blob.
        upsertEntry(RecoveryEntry(handle, scope, scopeFingerprint(scope, visibleText), false))
        return handle
    }

    /**
     * The in-memory map is checked primary. Preferences are consulted only if the store has not been
     * cleared and the key has not been removed. Any record with the wrong schema, scope or page,
     * an empty payload or fingerprint, a non-positive timestamp, or bad JSON is deleted and
     * reported as a miss.
     */
    fun readCache(scope: MessageText, page: String?): DistributorInfo? {
        val pageKey = requirePageKey(page)
        val entryKey = pageEntryKey(scope, pageKey)
        val store = primary as PreferenceCache
        // The memory map and evicted set are read under the store's lock, the same lock putCache
        // holds while writing them.
        val raw: String? = synchronized(store) {
            var value = (store.cache as HashMap<*, *>)[entryKey] as String?
            if (value == null) {
                value = if (!store.fresh && !(store.evicted as HashSet<*>).contains(entryKey)) {
                    (store.prefs as SharedPreferences).getString(entryKey, null)
                } else {
                    null
                }
            }
            value
        }
        if (raw != null && raw.isNotEmpty()) {
            try {
                val json = JSONObject(raw)
                if (json.optInt("schema", 0) != 1 || !scope.text.equals(json.optString("scope", ""))
                    || pageKey != json.optString("page", "")
                ) {
                    (primary as PreferenceCache).evict(entryKey)
                    return null
                }
                val payload = json.optString("payload", "")
                val fingerprint = json.optString("fingerprint", "")
                val cachedAt = json.optLong("cachedAtMillis", 0L)
                if (payload.isEmpty() || fingerprint.isEmpty() || cachedAt <= 0L) {
                    (primary as PreferenceCache).evict(entryKey)
                    return null
                }
                // The payload is the first field and the fingerprint the second. putCache compares
                // them as key and token.
                return DistributorInfo(payload, fingerprint, 0.toByte())
            } catch (e: JSONException) {
                (primary as PreferenceCache).evict(entryKey)
                return null
            }
        }
        return null
    }

    /**
     * The defaults are "", so a missing value and an empty value are treated alike. Both values
     * must be present. The ciphertext becomes key and the IV becomes token, matching how saveDraft
     * stores sealed.key and sealed.token.
     */
    fun readSealed(textKey: String, vectorKey: String): DistributorInfo? {
        val preferences = primary as SharedPreferences
        val cipherText = preferences.getString(textKey, "")
        val iv = preferences.getString(vectorKey, "")
        if (cipherText != null && cipherText.isNotEmpty() && iv != null && iv.isNotEmpty()) {
            return DistributorInfo(cipherText, iv, 0.toByte())
        }
        return null
    }

    /**
     * Any decrypt or parse failure yields null, so one damaged entry does not stop findByKey from
     * trying later matches.
     */
    fun decryptEntry(entry: RecoveryEntry): RecoveredDraft? {
        val handle = entry.handle
        val sealed = readSealed(cipherKey(handle), ivKey(handle))
        if (sealed != null) {
            return try {
                val codec = secondary as PlaybackAttemptLedger
                // The key material is rebuilt from the entry's own scope, just as saveDraft
                // derived it when sealing.
                val bytes = entry.scope.toKeyString().toByteArray(StandardCharsets.UTF_8)
                parseDraft(entry, (codec.period as PlaybackAttemptLedger).decrypt(bytes, sealed))
            } catch (e: GeneralSecurityException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: JSONException) {
                null
            }
        }
        return null
    }

    override fun onReleased(connection: WebSocket) {
        // The socket is cleared only if it is the same object, so a late release of an older
        // connection leaves a newer one in place.
        if ((secondary as AssistantForegroundService).activeSocket === connection) {
            (secondary as AssistantForegroundService).activeSocket = null
        }
    }

    /**
     * Reads the stored index. Non-object items, items with an empty handle, and items whose scope
     * cannot be built are skipped. An entry is flagged legacy when its scope JSON has no
     * "liveSlotId" key.
     */
    fun listEntries(): ArrayList<Any?> {
        val entries = ArrayList<Any?>()
        val raw = (primary as SharedPreferences).getString("index", "")
        if (raw != null && raw.trim { it <= ' ' }.isNotEmpty()) {
            try {
                val array = JSONArray(raw)
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index)
                    if (item != null) {
                        val scopeJson = item.optJSONObject("scope")
                        val scope = SyncSnapshot.fromJson(scopeJson)
                        val handle = item.optString("handle", "")
                        val entry: RecoveryEntry? = if (scope != null && handle.isNotEmpty()) {
                            RecoveryEntry(handle, scope, item.optString("fingerprint", ""), !scopeJson.has("liveSlotId"))
                        } else {
                            null
                        }
                        if (entry != null) {
                            entries.add(entry)
                        }
                    }
                }
            } catch (e: JSONException) {
                // Entries read before the parse error are kept.
            }
        }
        return entries
    }

    /**
     * Builds the same key as readCache and putCache, so the matching record is dropped through the
     * store's evict.
     */
    fun evictEntry(scope: MessageText, page: String?) {
        (primary as PreferenceCache).evict(pageEntryKey(scope, requirePageKey(page)))
    }

    override fun onOpened(connection: WebSocket) {
        // Closes with code 1000, the WebSocket normal-closure code, if this callback's session is
        // no longer the service's active one.
        if ((secondary as AssistantForegroundService).activeSession !== primary) {
            connection.close(1000, null)
            return
        }
        (secondary as AssistantForegroundService).activeSocket = connection
        // The session is checked again after the socket is stored. If it changed in between, the
        // new socket is closed and cleared instead of being left attached to a stale session.
        if ((secondary as AssistantForegroundService).activeSession !== primary) {
            connection.close(1000, null)
            if ((secondary as AssistantForegroundService).activeSocket === connection) {
                (secondary as AssistantForegroundService).activeSocket = null
            }
        }
    }

    override fun onFinished() {}

    /**
     * The label and message are handed to ActionTask on the activity's UI thread, where Android
     * requires views to be touched.
     */
    override fun onStatus(message: String) {
        val activity: Activity = secondary as VoiceCloneActivity
        val label = primary as TextView
        activity.runOnUiThread(ActionTask(7, this, label, message))
    }

    fun releaseResources() {
        // The slot is cast as nullable, so a null player is skipped.
        val playback = secondary as WavPlayer?
        if (playback != null) {
            playback.stop()
        }
    }

    /**
     * Drops every entry that shares the new entry's scope or handle, then appends the new entry.
     * For example, [A(s1,h1), B(s2,h2)] with a new (s1,h1) becomes [B, new].
     */
    fun upsertEntry(entry: RecoveryEntry) {
        val kept = ArrayList<Any?>()
        val entries = listEntries()
        val size = entries.size
        var index = 0
        while (index < size) {
            val item = entries[index]
            index++
            val existing = item as RecoveryEntry
            if (!existing.scope.sameAs(entry.scope) && !existing.handle.equals(entry.handle)) {
                kept.add(existing)
            }
        }
        kept.add(entry)
        val editor = (primary as SharedPreferences).edit()
        writeIndex(editor, kept)
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a following listEntries() already sees the new index.
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun collectActiveNames(): ArrayList<String> {
        val ids = ArrayList<String>()
        for (option in (primary as SheetAnimator).behavior as List<ScriptInfo>) {
            if ((secondary as LinkedHashSet<*>).contains(option.title)) {
                ids.add(option.title)
            }
        }
        return ids
    }

    fun putCache(scope: MessageText, page: String?, payload: String?): Boolean {
        val body = payload ?: ""
        if (body.isEmpty()) {
            throw IllegalArgumentException("Page cache payload is required.")
        }
        val pageKey = requirePageKey(page)
        val fingerprint = sha256Hex(body)
        // This read can evict a damaged record as a side effect before the new one is written.
        val cached = readCache(scope, pageKey)
        // An identical payload already in the cache is not rewritten, and the method returns
        // false. Any difference leads to a rewrite that returns true.
        if (cached != null && cached.token == fingerprint && cached.key == body) {
            return false
        }
        val json = JSONObject()
        try {
            json.put("schema", 1)
            json.put("scope", scope.text)
            json.put("page", pageKey)
            json.put("fingerprint", fingerprint)
            // The timestamp is clamped to at least 1 because readCache rejects records whose
            // cachedAtMillis is 0 or less.
            json.put("cachedAtMillis", Math.max(1L, System.currentTimeMillis()))
            json.put("payload", body)
        } catch (e: JSONException) {
            throw IllegalStateException(e)
        }
        val store = primary as PreferenceCache
        val entryKey = pageEntryKey(scope, pageKey)
        val serialized = json.toString()
        // The memory map is updated under the store lock before the asynchronous apply(), so
        // readCache sees the new value immediately. Removing the key from the evicted set lets the
        // preferences fallback work again.
        synchronized(store) {
            (store.evicted as HashSet<Any?>).remove(entryKey)
            (store.cache as HashMap<Any?, Any?>).put(entryKey, serialized)
            (store.prefs as SharedPreferences).edit().putString(entryKey, serialized).apply()
        }
        return true
    }

    @Throws(JSONException::class)
    fun parseDraft(entry: RecoveryEntry, json: String?): RecoveredDraft? {
        val handle = entry.handle
        if (containsHumanIntent(json)) {
            removeByHandle(handle)
            return null
        }
        val parsed = JSONObject(json)
        // The scope is read from the top-level fields that dispatchRecoveryKey wrote next to
        // visibleText.
        val scope = SyncSnapshot.fromJson(parsed)
        val visibleText = parsed.optString("visibleText", "")
        parsed.optString("operationId", "")
        return RecoveredDraft(handle, scope, visibleText)
    }

    @Synchronized
    fun removeMatching(scope: SyncSnapshot?) {
        // Migration runs before the null check, so even a null scope triggers it.
        ensureLoaded()
        if (scope == null) {
            return
        }
        val kept = ArrayList<Any?>()
        val editor = (primary as SharedPreferences).edit()
        val entries = listEntries()
        val size = entries.size
        var index = 0
        while (index < size) {
            val item = entries[index]
            index++
            val entry = item as RecoveryEntry
            // Every entry whose scope matches is removed, not only the first one, and each loses
            // its ciphertext and IV.
            if (entry.scope.sameAs(scope)) {
                val handle = entry.handle
                editor.remove(cipherKey(handle)).remove(ivKey(handle))
                continue
            }
            kept.add(entry)
        }
        writeIndex(editor, kept)
        editor.commit()
    }

    @Synchronized
    fun removeByHandle(handle: String?) {
        ensureLoaded()
        // The handle is trimmed only for the blank check. The comparison below uses the handle
        // exactly as given, so " rsr_x" does not match "rsr_x". A blank handle changes nothing
        // apart from the migration above.
        if (handle != null && handle.trim { it <= ' ' }.isNotEmpty()) {
            val kept = ArrayList<Any?>()
            val editor = (primary as SharedPreferences).edit()
            val entries = listEntries()
            val size = entries.size
            var index = 0
            while (index < size) {
                val item = entries[index]
                index++
                val entry = item as RecoveryEntry
                if (handle.equals(entry.handle)) {
                    val entryHandle = entry.handle
                    editor.remove(cipherKey(entryHandle)).remove(ivKey(entryHandle))
                    continue
                }
                kept.add(entry)
            }
            writeIndex(editor, kept)
            editor.commit()
            return
        }
    }

    override fun toString(): String {
        when (kind) {
            // Only kind 3 prints the two slots as lower and upper bounds.
            3 -> return "Bounds{lower=" + primary + " upper=" + secondary + "}"
            else -> return super.toString()
        }
    }
}
