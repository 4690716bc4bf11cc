/*
 * Unit tests for the rules the jobs rely on: AP numbering and addresses, settings validation,
 * channel rotation, bootloader and firmware write decisions, licence reading, activity and
 * reservation checks, router profile storage, and search cancellation. Most cases call the app's
 * objects directly and compare the exact refusal message through refused(). Because of that, the
 * order of checks in the code under test matters: a case that breaks two rules expects the message
 * of whichever is checked first. Licence cases build a payload with grant(), sign it with
 * envelope(), and pass the matching public key through read().
 */
package com.drarira.accesspoint

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.drarira.accesspoint.stubs.AndroidKeyStoreStandIn
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on. Licence grants are signed by a key pair made here, handed in as publicKey. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Fails unless the block throws a RuntimeException whose message equals the given text
     * exactly.
     */
    private fun refused(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(RuntimeException::class.java) { block() }.message)

    @Test
    fun numberingKeepsTheRangeSkipsHundredsAndMapsAddresses() {
        assertEquals(listOf(201, 2599), listOf(199, 200, 201, 300, 1000, 2599, 2600).filter(ApNumbering::valid))
        assertEquals("192.168.20.1", ApNumbering.ip(201))
        assertEquals("192.168.250.99", ApNumbering.ip(2599))
        assertEquals("", ApNumbering.ip(1500))
        assertEquals(202, ApNumbering.next(201))
        // next() jumps over numbers ending in 00 (299 goes to 301). It returns null at the top of
        // the range and for an invalid start such as 400.
        assertEquals(301, ApNumbering.next(299))
        assertNull(ApNumbering.next(2599))
        assertNull(ApNumbering.next(400))
    }

    @Test
    fun settingsErrorsNameTheFirstBadField() {
        val good = ApSettings(201, "192.168.20.1", "Net_5G", "Net_2G", "wifipassword123")
        assertNull(good.error())
        // The Arabic letter takes 2 bytes in UTF-8, so 16 of them reach the 32-byte limit exactly
        // and 17 exceed it.
        assertNull(good.copy(ssid5 = "ب".repeat(16)).error()) // 32 UTF-8 bytes: the limit itself
        assertEquals("رقم الأكسس من 201 إلى 2599، باستثناء الأرقام المنتهية بـ00", good.copy(number = 1200).error())
        // The rejected addresses cover host parts 0 and 255, a missing octet, an octet over 255
        // and a non-numeric octet. Passing the address as the assertion message shows which one
        // failed.
        for (ip in listOf("192.168.20.0", "192.168.20.255", "192.168.20", "192.168.256.1", "192.168.x.1"))
            assertEquals(ip, "أدخل عنوان IP صالحاً", good.copy(ip = ip).error())
        val ssidError = "اسم البث يتجاوز 32 بايت أو غير صالح؛ اختصر اسم الشبكة"
        for (bad in listOf(good.copy(ssid5 = "ب".repeat(17)), good.copy(ssid2 = " "), good.copy(ssid2 = "Net\n2G")))
            assertEquals(ssidError, bad.error())
        // An empty password, a colon and a line break are all refused with the same message.
        for (password in listOf("", "pass:word", "pass\nword"))
            assertEquals("أدخل كلمة مرور إدارة صالحة دون أسطر أو علامة :", good.copy(password = password).error())
    }

    @Test
    fun channelsRotateFrom601() {
        // Only the number matters for the channels; the SSIDs and password are placeholders.
        val settings = { n: Int -> ApSettings(n, ApNumbering.ip(n), "a", "b", "p") }
        // The 5 GHz channel cycles every 4 numbers and the 2.4 GHz channel every 3, both counted
        // from 601. For 599 the offset is -2, giving index 2 of the 4-cycle (44) and index 1 of
        // the 3-cycle (1). For 201 the offset is -400, giving 36 and 11.
        assertEquals(listOf(36, 40, 44, 48, 36), (601..605).map { settings(it).channel5 })
        assertEquals(listOf(6, 1, 11, 6), (601..604).map { settings(it).channel2 })
        // Below 601 the rotation continues backwards without a negative index.
        assertEquals(listOf(44 to 1, 36 to 11), listOf(599, 201).map { settings(it).channel5 to settings(it).channel2 })
    }

    @Test
    fun bootloaderWritesOnlyThePreviousImageOnTheKnownBoardAndKernel() {
        // The defaults describe a device that needs the update: the known board, matching non-zero
        // MAC, the expected layout, the previous image hash and the supported ABI.
        fun needs(
            seen: String = "aa:bb:cc:dd:ee:ff", expected: String = seen, parts: List<String> = BootloaderPolicy.layout,
            hash: String = BootloaderPolicy.PREVIOUS, abi: String = BootloaderPolicy.ABI, board: String = "phicomm,k2p"
        ) = BootloaderPolicy.needsUpdate(board, seen, expected, parts, hash, abi)
        assertTrue(needs())
        // A device already at TARGET needs no write, whatever its ABI.
        assertFalse(needs(hash = BootloaderPolicy.TARGET, abi = "other-abi"))
        refused("تحديث الإقلاع مخصص لـ Phicomm K2P فقط") { needs(board = "tplink,wa801n") }
        val macError = "هوية الأكسس تغيرت؛ لم تتم الكتابة"
        refused(macError) { needs(seen = "aa:bb:cc:dd:ee:01", expected = "aa:bb:cc:dd:ee:ff") }
        // An all-zero MAC is refused even when it matches the expected one.
        refused(macError) { needs(seen = "00:00:00:00:00:00") }
        val layoutError = "تخطيط فلاش غير مدعوم؛ لم تتم الكتابة"
        // The layout cases use TARGET, so the layout is checked before the already-current
        // shortcut. Reordered or missing partitions are refused.
        refused(layoutError) { needs(parts = BootloaderPolicy.layout.reversed(), hash = BootloaderPolicy.TARGET) }
        refused(layoutError) { needs(parts = BootloaderPolicy.layout.dropLast(1), hash = BootloaderPolicy.TARGET) }
        refused("محمّل إقلاع غير معتمد؛ أوقفنا الضبط دون كتابة. يلزم فحص نسخته أولاً") { needs(hash = BootloaderPolicy.MODULE) }
        refused("نواة الجهاز غير متوافقة مع أداة تحديث الإقلاع المرفقة؛ لم تتم الكتابة") { needs(abi = "5.15.134-1-other") }
        // A reboot counts as pending only when the two boot identifiers are equal and non-empty.
        assertTrue(BootloaderPolicy.pendingReboot("boot-1", "boot-1"))
        assertFalse(BootloaderPolicy.pendingReboot("boot-2", "boot-1"))
        assertFalse(BootloaderPolicy.pendingReboot("", ""))
    }

    @Test
    fun firmwareMatchesKernelThenRootfs() {
        val kernel = "${FirmwarePolicy.KERNEL_SHA}  /dev/mtd5"
        val rootfs = "${FirmwarePolicy.ROOTFS_SHA}  -"
        // The hashes must come in kernel-then-rootfs order on exactly two lines; a trailing
        // newline is accepted. A swapped order, a third line, or the image hash in place of the
        // rootfs hash fails.
        assertTrue(FirmwarePolicy.matches("$kernel\n$rootfs\n"))
        assertFalse(FirmwarePolicy.matches("$rootfs\n$kernel"))
        assertFalse(FirmwarePolicy.matches("$kernel\n$rootfs\n$rootfs"))
        assertFalse(FirmwarePolicy.matches("$kernel\n${FirmwarePolicy.IMAGE_SHA}  -"))
    }

    private companion object {
        /**
         * NOW is the fixed clock every grant and activity check is measured against.
         */
        const val NOW = 1_800_000_000L
        const val ID = "installation-1"
        const val KEY_HASH = "key-hash-1"
        /**
         * Generating a 2048-bit key is slow, so the key is made lazily once and shared by all
         * licence tests.
         */
        val vendor: KeyPair by lazy { rsa() }
        fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    }

    /**
     * The default grant is valid at NOW: issued a minute earlier, offline until an hour later,
     * expiring a day later, with a limit of 3 and two features. Each pair overrides one field.
     */
    private fun grant(vararg changes: Pair<String, Any>) = JSONObject()
        .put("version", 1).put("id", ID).put("keyHash", KEY_HASH).put("enabled", true)
        .put("issued", NOW - 60).put("expires", NOW + 86_400).put("until", NOW + 3_600).put("limit", 3)
        .put("features", JSONArray(listOf("settings_only", "firmware")))
        .apply { changes.forEach { (name, value) -> put(name, value) } }

    /**
     * Passing a different signed object or signer yields a signature that does not cover the
     * payload, which the licence tests use to forge grants.
     */
    private fun envelope(payload: JSONObject, signed: JSONObject = payload, signer: KeyPair = vendor): JSONObject {
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initSign(signer.private)
            update(signed.toString().toByteArray())
        }.sign()
        return JSONObject().put("payload", encode64(payload.toString().toByteArray())).put("signature", encode64(signature))
    }

    private fun read(envelope: JSONObject) = LicenseProof.read(envelope, encode64(vendor.public.encoded), ID, KEY_HASH)

    @Test
    fun licenceReadAcceptsOnlySignedGrantsForThisInstallation() {
        assertEquals(3, read(envelope(grant())).getInt("limit"))
        val badSignature = "توقيع الترخيص غير صالح"
        // The payload claims a limit of 10000 but the signature covers the normal grant, so it is
        // refused. The same message appears when the signature comes from another key.
        refused(badSignature) { read(envelope(grant("limit" to 10_000), signed = grant())) }
        refused(badSignature) { read(envelope(grant(), signer = rsa())) }
        val otherInstallation = "الترخيص لا يخص هذا التثبيت"
        refused(otherInstallation) { read(envelope(grant("id" to "installation-2"))) }
        refused(otherInstallation) { read(envelope(grant("keyHash" to "key-hash-2"))) }
        // until lies one second past expires (NOW + 86400), so the grant is refused as invalid
        // data.
        refused("بيانات الترخيص غير صالحة") { read(envelope(grant("until" to NOW + 86_401))) }
    }

    @Test
    fun licenceActiveRefusesRolledBackClockAndLapsedGrants() {
        // The third argument may run up to 300 seconds ahead of the second; at 301 the call is
        // refused with the clock-rollback message. A grant issued 301 seconds in the future is
        // refused in the same way.
        LicenseProof.requireActive(grant(), NOW, NOW + 300)
        refused("تغير وقت الجوال إلى الخلف؛ اضبط الوقت ثم زامن الترخيص") { LicenseProof.requireActive(grant(), NOW, NOW + 301) }
        refused("الترخيص موقوف؛ تواصل مع شركة الواحة") { LicenseProof.requireActive(grant("enabled" to false), NOW, NOW) }
        // Expiry and the offline deadline count as passed once they equal the current time.
        refused("انتهت مدة الترخيص؛ يلزم التجديد") { LicenseProof.requireActive(grant("expires" to NOW), NOW, NOW) }
        refused("انتهت مهلة العمل دون إنترنت؛ زامن الترخيص") { LicenseProof.requireActive(grant("until" to NOW), NOW, NOW) }
        refused("اضبط تاريخ ووقت الجوال") { LicenseProof.requireActive(grant("issued" to NOW + 301), NOW, NOW) }
    }

    @Test
    fun licenceReserveCountsNewDevicesAgainstBothLimits() {
        val known = "aa:bb:cc:dd:ee:01"
        val fresh = "aa:bb:cc:dd:ee:02"
        val ledger = JSONObject().put(known, "verified")
        // A MAC not yet in the ledger is written in as "pending", and that new entry counts
        // against the limit.
        LicenseProof.reserve(grant(), ledger, fresh, setOf("firmware"))
        assertEquals("pending", ledger.getString(fresh))
        refused("هذه الوظيفة غير متاحة في ترخيصك") {
            LicenseProof.reserve(grant("features" to JSONArray(listOf("settings_only"))), JSONObject(), fresh, setOf("firmware"))
        }
        // Uppercase, all-zero and truncated MACs are refused before any limit is checked.
        for (mac in listOf("AA:BB:CC:DD:EE:02", "00:00:00:00:00:00", "aa:bb:cc:dd:ee"))
            refused("هوية الأكسس غير صالحة") { LicenseProof.reserve(grant(), JSONObject(), mac, emptySet()) }
        val full = JSONObject().put(known, "verified")
        refused("استهلكت عدد الأكسسات المسموح؛ جدد الترخيص") { LicenseProof.reserve(grant("limit" to 1), full, fresh, emptySet()) }
        // A MAC already in the ledger passes even at a full limit and leaves the ledger unchanged.
        LicenseProof.reserve(grant("limit" to 1), full, known, emptySet()) // already counted
        assertEquals("{\"$known\":\"verified\"}", full.toString())
        // syncDeviceLimit is a separate cap that can refuse a new device even while limit has
        // room.
        refused("بلغت عدد الأجهزة المسموح قبل المزامنة؛ اتصل بالإنترنت لمزامنة الترخيص") {
            LicenseProof.reserve(grant("syncDeviceLimit" to 1), full, fresh, emptySet())
        }
    }

    @Test
    fun routerProfilesReplaceTheSameLoginAndMoveTheSelection() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = RouterProfiles(context)
        val first = RouterProfile(name = "North", host = "Router.Lan", username = "admin", password = "one", port = 22)
        store.save(first)
        // The same host in a different case, with the same user and port, replaces the first
        // profile. It keeps the first profile's id and becomes the selection.
        val second = RouterProfile(name = "North 2", host = "router.LAN", username = "admin", password = "two", port = 22)
        val again = store.save(second)
        assertEquals(RouterProfileBook(listOf(second.copy(id = first.id)), first.id), again)
        // A different port or user counts as a separate login, so these save as new profiles and
        // the last one saved becomes the selection.
        store.save(first.copy(id = "p2", port = 2222))
        val otherUser = store.save(first.copy(id = "p3", username = "root"))
        assertEquals(listOf(first.id, "p2", "p3"), otherUser.profiles.map { it.id })
        assertEquals("p3", otherUser.selected)
        refused("أدخل اسم الشبكة لتمييز الميكروتك") { store.save(first.copy(id = "p4", name = " ", host = "other")) }
        assertEquals(otherUser, RouterProfiles(context).load()) // encrypted file reads back; the refusal wrote nothing
        // Deleting an unselected profile leaves the selection alone. Deleting the selected p3
        // moves the selection to the remaining profile, and deleting the last profile gives an
        // empty book.
        assertEquals("p3", store.delete("p2").selected)
        val deleted = store.delete("p3")
        assertEquals(listOf(first.id) to first.id, deleted.profiles.map { it.id } to deleted.selected)
        assertEquals(RouterProfileBook(), store.delete(first.id))
    }

    @Test
    fun searchControlCancelDisconnectsAttachedSessionsAndRefusesNewOnes() {
        // A never-connected JSch session that reports itself connected, so that disconnect() shows.
        fun session(): Session = JSch().getSession("u", "127.0.0.1", 1).also { session ->
            Session::class.java.getDeclaredField("isConnected").apply { isAccessible = true }.setBoolean(session, true)
        }
        // The test attaches two sessions and detaches one, so only the session still attached is
        // disconnected by cancel().
        val control = SearchControl()
        val attached = session()
        val detached = session()
        control.attach(attached)
        control.attach(detached)
        control.detach(detached)
        control.checkActive()
        control.cancel()
        assertFalse(attached.isConnected)
        assertTrue(detached.isConnected)
        // After cancel() the control stays cancelled: checkActive() throws and any new attach is
        // refused with CancellationException.
        assertThrows(CancellationException::class.java) { control.checkActive() }
        assertThrows(CancellationException::class.java) { control.attach(session()) }
    }
}
