/*
 * Keeps the licence state in one private SharedPreferences file and checks it before a device is
 * programmed. Every grant-dependent read goes through activeGrant: it verifies the stored envelope
 * against this installation's id and key hash and checks the grant's time against lastSeen.
 * allowed, summary and canEnter turn its exceptions into false or a message. Programming first
 * reserves the device mac in the ledger. sync posts the id, key hash, profile and ledger to the
 * server and stores the envelope and pending flag it returns.
 */
package com.drarira.accesspoint

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * The app's licence on this phone: the installation id and key, the last signed envelope from the
 * licence server, and the ledger of devices (mac -> pending or verified). Every grant is read
 * through LicenseProof, so only an envelope signed for this installation lets anything through.
 */
class LicenseStore private constructor(private val app: Context) {
    /**
     * MODE_PRIVATE limits the file to this app. The id, key, ledger, envelope, lastSeen, profile
     * and requestPending keys all live here.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences("license", Context.MODE_PRIVATE)

    companion object {
        // The cached store. get replaces it whenever it is asked with a different application
        // context.
        private var instance: LicenseStore? = null

        /** One store per application. */
        @Synchronized
        fun get(context: Context): LicenseStore = instance?.takeIf { it.app === context.applicationContext }
            ?: LicenseStore(context.applicationContext).also { instance = it }
    }

    /**
     * The id is created on first need and committed synchronously, so later reads and the server
     * see the same value.
     */
    private fun id(): String = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("id", it).commit()
    }

    private fun keyHash(): String {
        // The raw key is 32 random bytes kept in base64. Only the sha256 result over the decoded
        // bytes leaves this method.
        val key = prefs.getString("key", null) ?: encode64(ByteArray(32).also(SecureRandom()::nextBytes)).also {
            prefs.edit().putString("key", it).commit()
        }
        return sha256(decode64(key))
    }

    private fun server(): String = System.getProperty("license.url") ?: BuildConfig.LICENSE_URL

    /**
     * A missing ledger reads as an empty object. Each call parses a fresh copy, so changes are
     * lost unless they are written back.
     */
    private fun ledger() = JSONObject(prefs.getString("ledger", null) ?: "{}")

    private fun activeGrant(): JSONObject {
        // A missing envelope is an error, not an empty grant, so every caller must catch it.
        val envelope = prefs.getString("envelope", null) ?: error("لا يوجد ترخيص على هذا الجوال؛ فعّل التجربة أو اطلب التفعيل")
        // The proof is read against this installation's own id and key hash, not against values
        // taken from the envelope.
        val grant = LicenseProof.read(JSONObject(envelope), BuildConfig.LICENSE_PUBLIC_KEY, id(), keyHash())
        val now = System.currentTimeMillis() / 1000
        // lastSeen defaults to 0 and is given to requireActive together with the current time in
        // seconds.
        val lastSeen = prefs.getLong("lastSeen", 0)
        LicenseProof.requireActive(grant, now, lastSeen)
        // lastSeen only ever moves forward, since an earlier clock never lowers it. It is written
        // with apply, which is asynchronous, unlike the commits elsewhere.
        if (now > lastSeen) prefs.edit().putLong("lastSeen", now).apply()
        return grant
    }

    fun profile(): JSONObject = JSONObject(prefs.getString("profile", null) ?: "{}")

    /**
     * Name, network and phone are trimmed; the code is stored exactly as given.
     */
    fun saveProfile(name: String, network: String, phone: String, code: String) {
        prefs.edit().putString(
            "profile",
            JSONObject().put("name", name.trim()).put("networkName", network.trim()).put("phone", phone.trim()).put("code", code).toString()
        ).commit()
    }

    /**
     * A blank or missing network name falls back to a fixed default, and the console's SSIDs are
     * built from this value.
     */
    fun networkName(): String = profile().optString("networkName").ifBlank { "الركن" }

    fun requestPending(): Boolean = prefs.getBoolean("requestPending", false)

    /**
     * This only checks that both values are non-blank; it does not contact the server.
     */
    fun configured(): Boolean = server().isNotBlank() && BuildConfig.LICENSE_PUBLIC_KEY.isNotBlank()

    /**
     * True as soon as an envelope is stored or a request is pending, even if the envelope would
     * not verify. canEnter is the real gate.
     */
    fun activated(): Boolean = prefs.contains("envelope") || requestPending()

    fun canEnter(): Boolean = runCatching { activeGrant() }.isSuccess

    /**
     * Any failure gives false, from a missing envelope to a grant without a features array.
     */
    fun allowed(feature: String): Boolean = runCatching {
        val features = activeGrant().getJSONArray("features")
        (0 until features.length()).any { features.getString(it) == feature }
    }.getOrDefault(false)

    fun summary(): String = runCatching {
        val grant = activeGrant()
        // expires is in epoch seconds and is printed as a day in the device's default time zone.
        // The count is every ledger entry, pending or verified; for example, 3 entries against a
        // limit of 10.
        val until = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(grant.getLong("expires") * 1000))
        "الترخيص ساري حتى $until · الأجهزة ${ledger().length()} من ${grant.getInt("limit")}"
    }.getOrElse { if (requestPending()) "طلب التفعيل بانتظار موافقة الإدارة" else it.message.orEmpty() }

    /** Throws unless the licence would let this device be programmed with these features. */
    @Synchronized
    fun checkAccess(mac: String, features: Set<String>) {
        // LicenseProof.reserve runs on a throwaway copy of the ledger, so the check is the same as
        // in reserve but nothing is saved.
        LicenseProof.reserve(activeGrant(), ledger(), mac, features)
    }

    /** Counts the device against the licence before anything is written to it. */
    @Synchronized
    fun reserve(mac: String, features: Set<String>) {
        val ledger = ledger()
        // The ledger object is passed to LicenseProof.reserve and saved only if that call returns
        // without throwing.
        LicenseProof.reserve(activeGrant(), ledger, mac, features)
        // A failed commit throws, so programming does not continue with the device uncounted.
        check(prefs.edit().putString("ledger", ledger.toString()).commit()) { "تعذر حفظ سجل الأجهزة" }
    }

    @Synchronized
    fun verified(mac: String) {
        // Overwrites any earlier entry for this mac, whether or not it was reserved first.
        prefs.edit().putString("ledger", ledger().put(mac, "verified").toString()).commit()
    }

    /** Sends this installation and its ledger to the licence server and keeps what it grants. */
    fun sync(
        code: String = "",
        trial: Boolean = false,
        request: Boolean = false,
        name: String = profile().optString("name"),
        network: String = profile().optString("networkName"),
        phone: String = profile().optString("phone"),
    ): Result<Unit> = runCatching {
        // Only the key hash is sent, never the stored key.
        val body = JSONObject().put("id", id()).put("keyHash", keyHash()).put("trial", trial).put("request", request)
            .put("name", name).put("network", network).put("phone", phone).put("code", code).put("ledger", ledger())
        // trimEnd prevents a double slash when the configured URL ends in one.
        val connection = URL(server().trimEnd('/') + "/sync").openConnection() as HttpURLConnection
        try {
            // Timeouts are in milliseconds: 10 s to connect and 20 s for each read.
            connection.connectTimeout = 10_000; connection.readTimeout = 20_000
            connection.requestMethod = "POST"; connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // A non-2xx reply is read from errorStream, which can be null. Either way text ends up
            // empty rather than null.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not JSON becomes an empty object, so the check below falls back to
            // the status-code message.
            val answer = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // On failure, check throws with the server's message if it sent one; runCatching then
            // turns that into a failed Result.
            check(status in 200..299) { answer.optString("message").ifBlank { "رفض خادم الترخيص الطلب ($status)" } }
            // pending is written even when false, which clears an earlier request. The envelope is
            // only replaced when the reply carries one, so a reply without it keeps the old
            // envelope.
            val editor = prefs.edit().putBoolean("requestPending", answer.optBoolean("pending"))
            answer.optJSONObject("envelope")?.let { editor.putString("envelope", it.toString()) }
            check(editor.commit()) { "تعذر حفظ الترخيص" }
        } finally {
            // The connection is closed in finally, including when a check above throws.
            connection.disconnect()
        }
    }
}
