/*
 * Verifies a signed license grant and applies it to access points. read checks the envelope's RSA
 * signature and binds the grant to one install, requireActive checks clock and expiry fields, and
 * reserve records a MAC in a ledger owned by the caller. Callers pass the grant returned by read
 * to the other two, and every failed check throws IllegalStateException.
 */
package com.drarira.accesspoint

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets
import kotlin.text.Regex
import org.json.JSONObject

object LicenseProof {
    fun read(envelope: JSONObject, publicKey: String, id: String, keyHash: String): JSONObject {
        val encoded = envelope.getString("payload")
        val payload = decode64(encoded)
        // publicKey is base64 of an X.509-encoded RSA public key.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode64(publicKey)))
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            update(payload)
        }
        // The raw payload bytes are verified before any JSON is parsed from them.
        check(signature.verify(decode64(envelope.getString("signature")))) { "توقيع الترخيص غير صالح" }
        val grant = JSONObject(String(payload, Charsets.UTF_8))
        check(grant.getInt("version") == 1 && grant.getString("id") == id && grant.getString("keyHash") == keyHash) { "الترخيص لا يخص هذا التثبيت" }
        // limit must lie in 0 to 10000, and until may not exceed expires.
        check(grant.getInt("limit") in 0..10_000 && grant.getLong("until") <= grant.getLong("expires")) { "بيانات الترخيص غير صالحة" }
        return grant
    }
    fun requireActive(grant: JSONObject, now: Long, lastSeen: Long) {
        // Allows 300 of slack: with lastSeen 1000, a now of 700 passes and 699 fails.
        check(now + 300 >= lastSeen) { "تغير وقت الجوال إلى الخلف؛ اضبط الوقت ثم زامن الترخيص" }
        check(grant.getBoolean("enabled")) { "الترخيص موقوف؛ تواصل مع شركة الواحة" }
        check(now < grant.getLong("expires")) { "انتهت مدة الترخيص؛ يلزم التجديد" }
        check(now < grant.getLong("until")) { "انتهت مهلة العمل دون إنترنت؛ زامن الترخيص" }
        check(now + 300 >= grant.getLong("issued")) { "اضبط تاريخ ووقت الجوال" }
    }
    fun reserve(grant: JSONObject, ledger: JSONObject, mac: String, required: Set<String>) {
        val features = grant.getJSONArray("features")
        val allowed = List(features.length()) { features.getString(it) }.toSet()
        check(allowed.containsAll(required)) { "هذه الوظيفة غير متاحة في ترخيصك" }
        check(mac.matches(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")) && mac != "00:00:00:00:00:00") { "هوية الأكسس غير صالحة" }
        // A MAC already in the ledger passes without counting again; a new one needs room under
        // both limit and syncDeviceLimit, which defaults to limit, so limit 5, syncDeviceLimit 3
        // and three entries reject it.
        if (!ledger.has(mac)) {
            check(ledger.length() < grant.getInt("limit")) { "استهلكت عدد الأكسسات المسموح؛ جدد الترخيص" }
            check(ledger.length() < grant.optInt("syncDeviceLimit", grant.getInt("limit"))) { "بلغت عدد الأجهزة المسموح قبل المزامنة؛ اتصل بالإنترنت لمزامنة الترخيص" }
            ledger.put(mac, "pending")
        }
    }
}
