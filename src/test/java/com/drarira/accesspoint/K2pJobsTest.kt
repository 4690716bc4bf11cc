package com.drarira.accesspoint

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.drarira.accesspoint.stubs.AndroidKeyStoreStandIn
import com.drarira.accesspoint.stubs.K2pStandIn
import com.drarira.accesspoint.stubs.MikrotikRouterStandIn
import com.jcraft.jsch.JSch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** K2P jobs (search, programming, pending verification, firmware-only update and SshProbe.verify) through the app's own code, against loopback stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class K2pJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("verified_devices", Context.MODE_PRIVATE)
    private val closing = mutableListOf<AutoCloseable>()
    private val mac = "c8:ee:a6:40:10:21"
    private val noLicence = "لا يوجد ترخيص على هذا الجوال"
    private val programmed = ApSettings(601, "192.168.60.1", " (A) (Alpha) (601)⚡", " (B) (Alpha) (601)⚡", "wifipassword123")

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @After fun stop() = closing.asReversed().forEach { runCatching { it.close() } }

    private fun <T : AutoCloseable> keep(thing: T) = thing.also { closing += it }

    private fun router() = keep(MikrotikRouterStandIn("admin", "secret", "local", identity = "Core-R1",
        interfaces = listOf("ether1", "ether2", "bridge")).start())

    private fun screen() = rule.setContent { MikrotikScreen(reprogram = false, onReprogram = {}, onWorking = {}) }
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /** Under the test rule the app's IO work resumes off the main thread: wait until the node is enabled again. */
    private fun ready(matcher: SemanticsMatcher) =
        matcher.also { rule.waitUntil(10_000) { rule.onAllNodes(it and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
    private fun type(label: String, value: String) =
        rule.onNode(ready(hasSetTextAction() and hasText(label))).performScrollTo().performTextReplacement(value)
    private fun valueOf(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun click(text: String) = rule.onNode(ready(hasText(text) and hasClickAction())).performScrollTo().performClick()
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick() // in a dialog
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String, millis: Long = 30_000) = rule.waitUntil(millis) { shows(text) }
    private fun hasButton(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    /** Waits while moving the test clock on, so the screen's delay() waits pass quickly. */
    private fun awaitClock(text: String, seconds: Int = 120) {
        repeat(seconds * 2) {
            if (shows(text)) return
            rule.mainClock.advanceTimeBy(500)
            Thread.sleep(20)
        }
        assertTrue("never showed: $text", shows(text))
    }

    /** Connects to [router] and picks [port], which starts the search at the factory addresses. */
    private fun connectAndPick(router: MikrotikRouterStandIn, port: String = "ether2") {
        type("عنوان IP للميكروتك", "127.0.0.1")
        type("اسم المستخدم", "admin")
        type("كلمة مرور الميكروتك", "secret")
        type("منفذ SSH · الافتراضي 22", router.port.toString())
        click("الاتصال")
        await("Core-R1")
        click("اختر منفذ الأكسس")
        click(port)
    }

    private fun session(k: K2pStandIn) = JSch().getSession("root", k.host, k.port).apply {
        setConfig("StrictHostKeyChecking", "no")
        setConfig("PreferredAuthentications", "password,keyboard-interactive")
        setPassword(k.rootPassword)
        connect(8_000)
    }

    // The public call stops at the licence check; behind it, a K2P that already runs the expected
    // firmware at r1337 needs neither a firmware nor a bootloader write.
    @Test fun j13FirmwareOnly() {
        val refused = runCatching { Provisioner.firmwareOnly("127.0.0.1", "root", "", context, mac, true) {} }
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains(noLicence))

        val k = keep(K2pStandIn.current(mac))
        val session = session(k)
        try {
            val steps = mutableListOf<String>()
            assertNull(FirmwareUpdater.prepare(context, session, null, mac, "", { steps += it }, standalone = true))
            assertTrue(steps.contains("سوفت لوجست المطلوب موجود بالفعل"))
            val boot = BootloaderUpdater.prepare(context, session, mac) {}
            assertFalse(boot.changed)
            assertTrue(boot.message, boot.message.contains("محدّث بالفعل"))
        } finally { session.disconnect() }
        assertTrue(k.commands.none { it.contains("mtd write") || it.contains("sysupgrade") })
    }

    // SshProbe.verify at an endpoint and port: a K2P holding the settings passes, others fail naming the difference.
    @Test fun verifyAtEndpoint() {
        val good = keep(K2pStandIn.current(mac, settings = programmed))
        val ok = SshProbe.verify(programmed, "wifipassword123", "127.0.0.1", good.port, mac)
        assertTrue(ok.toString(), ok is ProbeResult.Connected)

        val fresh = keep(K2pStandIn.current(mac))
        assertEquals(ProbeResult.Failed("عنوان إدارة الأكسس غير مطابق"), SshProbe.verify(programmed, "", "127.0.0.1", fresh.port, mac))
        val other = keep(K2pStandIn.current(mac, settings = programmed.copy(ssid2 = "Other")))
        assertEquals(ProbeResult.Failed("اسم بث 2.4 GHz أو تفعيله أو ربطه بالواجهة غير مطابق"),
            SshProbe.verify(programmed, "wifipassword123", "127.0.0.1", other.port, mac))
    }

    // Picking the interface finds the K2P at its factory address and shows its model.
    @Test fun j5SearchFindsK2p() {
        val router = router().attach("ether2", keep(K2pStandIn.previous(mac)))
        screen()
        connectAndPick(router)
        await("مدعوم للبرمجة")
        assertTrue(shows("◉ Phicomm K2P"))
        assertTrue(shows("تم الاتصال بالأكسس."))
    }

    // A MAC already completed is skipped.
    @Test fun j5SkipsCompletedDevice() {
        prefs.edit().putStringSet("macs", setOf(mac)).commit()
        val router = router().attach("ether2", keep(K2pStandIn.previous(mac)))
        screen()
        connectAndPick(router)
        await("هذا الجهاز مسجل مسبقاً")
        assertFalse(shows("◉ Phicomm K2P"))
    }

    // "إيقاف" stops a search in progress; nothing is found afterwards.
    @Test fun j5CancelStopsSearch() {
        val k = keep(K2pStandIn.previous(mac)).apply { replyDelayMillis = 1_500 }
        val router = router().attach("ether2", k)
        screen()
        connectAndPick(router)
        rule.waitUntil(10_000) { hasButton("إيقاف") }
        click("إيقاف")
        await("تم إلغاء البحث.")
        Thread.sleep(4_000) // longer than the device's reply delay: a search still running would finish now
        rule.waitForIdle()
        assertFalse(hasButton("إيقاف"))
        assertFalse(shows("◉ Phicomm K2P"))
        assertTrue(shows("تم إلغاء البحث."))
    }

    // Confirming writes the pending record; provisioning stops at the licence check (log); after the
    // wait, verification runs through the router and, the settings never written, keeps the job pending.
    @Test fun j8ProgramStopsAtLicence() {
        val k = keep(K2pStandIn.previous(mac))
        val router = router().attach("ether2", k)
        screen()
        connectAndPick(router)
        await("مدعوم للبرمجة")
        click("برمجة الجهاز")
        await("برمجة الأكسس 601")
        tap("تأكيد")
        val record = JSONObject(prefs.getString("pending", null)!!)
        assertEquals(mac, record.getString("mac"))
        assertEquals("192.168.1.1", record.getString("factoryIp"))
        assertEquals(601, record.getInt("number"))
        assertEquals(router.port.toString(), record.getString("routerPort"))

        await("بانتظار عودة الأكسس")
        click("السجل")
        await(noLicence)
        tap("إغلاق")
        awaitClock("لم يتأكد النجاح؛ توقف التسلسل ولم يُحتسب الجهاز")
        assertTrue(shows("بانتظار التحقق: الأكسس 601 · $mac"))
        assertTrue(prefs.getString("pending", null) != null)
        assertEquals("192.168.1.1", k.lanAddress)
        assertTrue(k.commands.none { it == "sh -s" })
    }

    // A pending job for the saved router is restored on start and when switching back to that router;
    // the retry verifies a K2P that already holds the settings, counts it and moves the number on.
    @Test fun j9PendingRestoredAndVerified() {
        val k = keep(K2pStandIn.current(mac, settings = programmed))
        val router = router().attach("ether2", k)
        val profiles = RouterProfiles(context)
        profiles.save(RouterProfile(name = "Beta", host = "127.0.0.1", username = "other", password = "x", port = 2222))
        profiles.save(RouterProfile(name = "Alpha", host = "127.0.0.1", username = "admin", password = "secret", port = router.port))
        prefs.edit().putString("pending", JSONObject()
            .put("routerHost", "127.0.0.1").put("routerUser", "admin").put("routerPort", router.port.toString())
            .put("factoryIp", "192.168.1.1").put("mac", mac).put("number", 601).put("ip", programmed.ip)
            .put("ssid5", programmed.ssid5).put("ssid2", programmed.ssid2)
            .put("single", false).put("firmware", false).put("settingsOnly", false).toString()).commit()
        screen()
        val waiting = "بانتظار التحقق: الأكسس 601 · $mac"
        await(waiting)

        click("Beta\n127.0.0.1")
        rule.waitUntil(10_000) { valueOf("اسم المستخدم") == "other" }
        rule.waitUntil(10_000) { !shows(waiting) }
        click("Alpha\n127.0.0.1")
        await(waiting)

        click("إعادة التحقق")
        awaitClock("لم يُكتشف جهاز جديد")
        assertEquals(setOf(mac), prefs.getStringSet("macs", emptySet()))
        assertNull(prefs.getString("pending", null))
        assertEquals("602", valueOf("رقم الأكسس التالي"))
        assertFalse(shows(waiting))
    }
}
