package com.drarira.accesspoint

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drarira.accesspoint.stubs.K2pStandIn
import com.drarira.accesspoint.stubs.TpLinkStandIn
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The direct flow through the app's own screens, against loopback stand-ins only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class DirectFlowTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val closing = mutableListOf<AutoCloseable>()
    private val mac = "50:c7:bf:0a:80:16"
    // A loopback /24 of its own for each test, so that runs side by side do not meet on ports 80 and 22.
    private val net = "127.${Random.nextInt(1, 255)}.${Random.nextInt(0, 256)}"
    private val noLicence = "لا يوجد ترخيص على هذا الجوال"

    @After fun stop() {
        System.clearProperty("accesspoint.factoryAddresses")
        closing.asReversed().forEach { runCatching { it.close() } }
    }

    private fun <T : AutoCloseable> keep(thing: T) = thing.also { closing += it }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /** Under the test rule the app's IO work resumes off the main thread: wait until the node is enabled again. */
    private fun ready(matcher: SemanticsMatcher) =
        matcher.also { rule.waitUntil(10_000) { rule.onAllNodes(it and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
    private fun type(label: String, value: String) =
        rule.onNode(ready(hasSetTextAction() and hasText(label))).performScrollTo().performTextReplacement(value)
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    private fun click(text: String) =
        rule.onNode(ready(hasText(text) and hasClickAction())).also { runCatching { it.performScrollTo() } }.performClick()
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun screen() = rule.onAllNodes(isRoot()).fetchSemanticsNodes().joinToString(" | ") { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")
    }
    private fun await(text: String, millis: Long = 30_000) = try { rule.waitUntil(millis) { shows(text) } }
        catch (e: ComposeTimeoutException) { throw AssertionError("no \"$text\" on the screen: ${screen()}", e) }

    /**
     * With the compose clock held: lets the app's IO work end first (so that what it resumes does not race a
     * frame), then moves frame by frame (16 ms each) until [text] shows, within a budget of 1.6 s of compose
     * time a call: far below the 12 s that the K2P apply waits before it probes the new address.
     */
    private fun framesUntil(text: String) {
        Thread.sleep(1_500)
        for (frame in 1..100) { if (shows(text)) break; rule.mainClock.advanceTimeByFrame(); Thread.sleep(20) }
        assertTrue("no \"$text\" on the screen: ${screen()}", shows(text))
    }

    private fun console(reprogram: Boolean) = rule.setContent { ManualConsole(reprogram, {}, {}) }

    /** Reprogram mode: connect to [host] with [password] (K2P over SSH, else TP-Link over HTTP). */
    private fun connect(host: String, password: String) {
        type("عنوان IP للأكسس المبرمج", host)
        type("كلمة المرور الحالية", password)
        click("الاتصال بالأكسس المبرمج")
    }

    // A fresh search at the (stand-in) factory address finds a fresh TP-Link, sets its admin password
    // on the first login and opens the TP-Link screen.
    @Test fun freshSearchFindsFreshTpLink() {
        val ap = keep(TpLinkStandIn.fresh("$net.61"))
        System.setProperty("accesspoint.factoryAddresses", "$net.61")
        console(reprogram = false)
        click("البحث والاتصال")
        await("تم الاتصال بـ TL-WA801N V6 والتحقق من هويته")
        assertTrue(shows("TP-Link TL-WA801N V6"))
        assertFalse(ap.firstLogin)
        assertEquals("change-me-admin", ap.password)
    }

    // Reprogram mode with the K2P's address and password connects and shows the model; a wrong
    // password shows the failure and its details.
    @Test fun reprogramConnectsAndWrongPasswordShowsDetails() {
        keep(K2pStandIn(host = "$net.62", port = 22, rootPassword = "old-secret"))
        console(reprogram = true)
        connect("$net.62", "wrong")
        await("تعذر الاتصال بالأكسس؛ راجع التفاصيل.")
        click("تفاصيل")
        await("$net.62: SSH")
        click("إغلاق")
        connect("$net.62", "old-secret")
        await("تم الاتصال بـ Phicomm K2P.")
        assertTrue(shows("◉ Phicomm K2P"))
        assertTrue(shows("مدعوم للبرمجة"))
    }

    // Cancel stops a search that hangs on an address that accepts and never answers.
    @Test fun cancelStopsSearch() {
        val silent = keep(ServerSocket().apply { bind(InetSocketAddress("$net.63", 22)) })
        val held = CopyOnWriteArrayList<Socket>()
        thread(isDaemon = true) { runCatching { while (true) held += silent.accept() } }
        System.setProperty("accesspoint.factoryAddresses", "$net.63")
        console(reprogram = false)
        click("البحث والاتصال")
        await("إلغاء البحث")
        click("إلغاء البحث")
        await("تم إلغاء البحث.")
        rule.waitUntil(5_000) { button("إلغاء البحث").let { runCatching { it.assertDoesNotExist() }.isSuccess } }
        button("البحث والاتصال").assertIsEnabled()
        Thread.sleep(500); rule.waitForIdle()
        assertTrue(shows("تم إلغاء البحث."))
        held.forEach { runCatching { it.close() } }
    }

    // Programming a connected K2P stops at the licence check; the details show its message. The
    // job waits 12 s on the compose clock before probing the new 192.168 address, so the clock is held
    // and the composition is removed before that.
    @Test fun k2pApplyStopsAtLicence() {
        keep(K2pStandIn(host = "$net.64", port = 22, rootPassword = "old-secret"))
        val shown = mutableStateOf(true)
        rule.setContent { if (shown.value) ManualConsole(true, {}, {}) }
        connect("$net.64", "old-secret")
        await("تم الاتصال بـ Phicomm K2P.")
        type("رقم الأكسس", "725")
        rule.mainClock.autoAdvance = false
        val start = rule.mainClock.currentTime
        try {
            click("برمجة الجهاز")
            framesUntil("لم يتم تأكيد اكتمال الضبط")
            assertTrue(screen(), shows("بانتظار عودة الأكسس"))
            click("تفاصيل")
            framesUntil("إغلاق")
            assertTrue(screen(), shows(noLicence))
        } finally {
            // Ends the job (its scope goes with the composition) long before its 12 s wait is over.
            shown.value = false
            rule.mainClock.advanceTimeByFrame()
        }
        assertTrue(rule.mainClock.currentTime - start < 6_000)
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        assertFalse(shows("جارٍ فحص العنوان الجديد"))
    }

    // The SSID is built from the network name and number; confirm runs the apply, which stops at
    // the licence check and shows its message.
    @Test fun tpLinkApplyStopsAtLicence() {
        rule.setContent { TpLinkScreen("$net.65", "change-me-admin", mac, false, false, {}, {}) }
        assertTrue(shows("البث: \uD83D\uDEDC ALROKN - 601"))
        type("رقم الأكسس", "725")
        type("اسم الشبكة", "لوجست نت")
        assertTrue(shows("البث: \uD83D\uDEDC LOGIST NET - 725"))
        click("فحص الإعداد")
        click("OK")
        await("لم يتأكد اكتمال الحفظ: $noLicence")
    }

    // Manual mode: after the apply, the pending target is checked at the address typed in the host field:
    // a device without those settings fails, one that holds them is verified.
    @Test fun tpLinkCheckSettings() {
        val target = ApSettings(601, ApNumbering.ip(601), "unused", TpLinkNaming.ssid("الركن", 601), "change-me-admin")
        keep(TpLinkStandIn.inMssid("$net.66", "change-me-admin"))
        keep(TpLinkStandIn.holding("$net.67", "change-me-admin", 601, target.ip, target.ssid2))
        rule.setContent { TpLinkScreen("$net.66", "change-me-admin", mac, false, true, {}, {}) }
        click("فحص الإعداد")
        click("OK")
        await("لم يتأكد اكتمال الحفظ: $noLicence")
        type("عنوان الأكسس للاتصال أو التحقق", "$net.66")
        click("فحص الإعدادات")
        await("لم يكتمل التحقق")
        type("عنوان الأكسس للاتصال أو التحقق", "$net.67")
        click("فحص الإعدادات")
        await("تم التحقق من الهوية والبث والفيلان والعنوان الجديد")
        // The English spelling takes a second word, typed after its space.
        type("اسم البث بالإنجليزية — يمكن تعديل التهجئة", "al ")
        field("اسم البث بالإنجليزية — يمكن تعديل التهجئة").performTextInput("rokn")
        assertTrue(screen(), shows("البث: \uD83D\uDEDC AL ROKN - 601"))
    }

    @Test fun namingRules() {
        assertEquals("ALROKN", TpLinkNaming.english("الركن"))
        assertEquals("LOGIST NET", TpLinkNaming.english("لوجست نت"))
        assertEquals("ROKN 34 12", TpLinkNaming.english("ركن \u0663\u0664 \u06F1\u06F2"))
        assertEquals("NET", TpLinkNaming.english("نَتّ"))
        assertEquals("SKOOD 5", TpLinkNaming.english("سكود ❤ 5 中"))
        assertEquals("\uD83D\uDEDC NET - 5", TpLinkNaming.ssid("نت", 5))
    }

    @Test fun loginRefusesOtherModelOrBuild() {
        keep(TpLinkStandIn.otherBuild("$net.68", "admin"))
        keep(TpLinkStandIn.otherModel("$net.69", "admin"))
        val build = runCatching { TpLinkClient("$net.68").login("admin") }.exceptionOrNull()
        assertEquals("إصدار الجهاز غير مدعوم؛ لم تتغير كلمة المرور", build?.message)
        val model = runCatching { TpLinkClient("$net.69").login("admin") }.exceptionOrNull()
        assertEquals("الجهاز ليس TL-WA801N", model?.message)
    }

    @Test fun readParsesRows() {
        keep(TpLinkStandIn.inMssid("$net.70", "pw-1"))
        val client = TpLinkClient("$net.70").apply { login("pw-1") }
        val entries = client.read("LAN_WLAN_MSSIDENTRY")
        assertEquals((1..4).map { "1,1,$it,0,0,0" }, entries.map { it.stack })
        assertEquals("4", entries.last().values["vlan"])
        assertEquals("TL-WA801N", client.read("IGD_DEV_INFO", false).single().values["modelName"])
        assertEquals(mac, client.identity())
    }
}
