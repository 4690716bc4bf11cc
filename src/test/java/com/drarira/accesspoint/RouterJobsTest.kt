/*
 * Drives the router screen under Robolectric against a router server on loopback. The tests cover
 * saving, selecting and deleting router logins, connecting (which switches forwarding on),
 * explaining a wrong password, and reading the access point's current address from the router's
 * ARP list. router() starts each server and records it so that stop() closes it after the test.
 * The keystore hook is installed before each test. Interactions go through ready(), because the
 * screen's IO work finishes off the main thread and a node stays disabled until it does.
 */
package com.drarira.accesspoint

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.drarira.accesspoint.stubs.AndroidKeyStoreStandIn
import com.drarira.accesspoint.stubs.LanDevice
import com.drarira.accesspoint.stubs.MikrotikRouterStandIn
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Config qualifiers give a tall window so most controls fit on screen, though type() and the
 * ARP button still scroll before acting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
class RouterJobsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Only servers started through router() land here and get closed in stop().
     */
    private val routers = mutableListOf<MikrotikRouterStandIn>()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @After fun stop() = routers.forEach { it.close() }

    /**
     * forwarding sets the server's starting state, so j4 can check that connecting changes "no" to
     * "local".
     */
    private fun router(forwarding: String = "no") = MikrotikRouterStandIn(
        "admin", "secret", forwarding, identity = "Core-R1", version = "7.16.2 (stable)",
        interfaces = listOf("ether1", "ether2", "bridge"),
    ).start().also { routers += it }

    /** A device on the router's LAN that is only listed (ARP), never reached. */
    private class Listed(override val lanAddress: String) : LanDevice {
        /**
         * A null endpoint for every port means the device shows up only in the router's address
         * list and no connection to it can succeed.
         */
        override fun endpoint(port: Int): InetSocketAddress? = null
    }

    private fun screen(reprogram: Boolean = false) =
        rule.setContent { MikrotikScreen(reprogram = reprogram, onReprogram = {}, onWorking = {}) }

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Reads the field's current editable text from semantics; for the masked password field this
     * is the masked text, which has the same length as the real one.
     */
    private fun valueOf(label: String) =
        field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Under the test rule the app's IO work resumes off the main thread: wait until the node is enabled again. */
    private fun ready(matcher: SemanticsMatcher) =
        matcher.also { rule.waitUntil(10_000) { rule.onAllNodes(it and isEnabled()).fetchSemanticsNodes().isNotEmpty() } }
    /**
     * performTextReplacement swaps out the whole content, so a value left over from an earlier
     * step does not merge with the new one.
     */
    private fun type(label: String, value: String) =
        rule.onNode(ready(hasSetTextAction() and hasText(label))).performScrollTo().performTextReplacement(value)

    /**
     * Unlike type(), this does not scroll first, so the target must already be on screen or inside
     * an open list.
     */
    private fun click(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNode(ready(hasText(text, substring))).performClick()

    private fun shows(text: String) =
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 20 seconds pass without the text appearing, which fails the test.
     */
    private fun await(text: String) {
        rule.waitUntil(20_000) { shows(text) }
    }

    /**
     * Fills the login fields only; each test presses connect itself.
     */
    private fun login(port: Int, password: String = "secret") {
        type("عنوان IP للميكروتك", "127.0.0.1")
        type("اسم المستخدم", "admin")
        type("كلمة مرور الميكروتك", password)
        type("منفذ SSH · الافتراضي 22", port.toString())
    }

    /**
     * The password "pw-<name>" is unique per profile, so j3 can later check by length which
     * profile was loaded into the masked field.
     */
    private fun saveAs(name: String, host: String) {
        type("اسم الشبكة لحفظ الميكروتك", name)
        type("عنوان IP للميكروتك", host)
        type("اسم المستخدم", "admin")
        type("كلمة مرور الميكروتك", "pw-$name")
        click("حفظ الميكروتك")
        await("تم حفظ $name.")
    }

    /**
     * Saving Beta after pressing the new-entry button adds a second profile and selects it,
     * leaving Alpha listed but unselected.
     */
    @Test fun j3SavedRouters() {
        screen()
        saveAs("Alpha", "127.0.0.2")
        click("جديد")
        saveAs("Beta", "127.0.0.3")
        rule.onNodeWithText("Alpha\n127.0.0.2").assertExists()
        rule.onNodeWithText("Beta\n127.0.0.3").assertIsSelected()

        click("Alpha\n127.0.0.2")
        rule.waitUntil(10_000) { valueOf("عنوان IP للميكروتك") == "127.0.0.2" }
        assertEquals("Alpha", valueOf("اسم الشبكة لحفظ الميكروتك"))
        assertEquals("pw-Alpha".length, valueOf("كلمة مرور الميكروتك").length) // shown masked
        rule.onNodeWithText("Alpha\n127.0.0.2").assertIsSelected()

        // The new-entry button clears the form, including the name and address, without deleting
        // anything.
        click("جديد")
        rule.waitForIdle()
        assertEquals("", valueOf("اسم الشبكة لحفظ الميكروتك"))
        assertEquals("", valueOf("عنوان IP للميكروتك"))

        click("Alpha\n127.0.0.2")
        rule.waitUntil(10_000) { valueOf("اسم الشبكة لحفظ الميكروتك") == "Alpha" }
        // Deleting goes through a confirmation. Once the selected Alpha is gone, selection falls
        // to Beta and Beta's host refills the form.
        click("حذف")
        click("حذف الميكروتك")
        await("تم حذف الميكروتك المحفوظ.")
        assertEquals(0, rule.onAllNodes(hasText("Alpha\n127.0.0.2")).fetchSemanticsNodes().size)
        rule.onNodeWithText("Beta\n127.0.0.3").assertIsSelected()
        assertEquals("127.0.0.3", valueOf("عنوان IP للميكروتك"))

        // A save with an address but a blank name is refused with a message, and no profile is
        // added.
        click("جديد")
        type("عنوان IP للميكروتك", "127.0.0.4")
        click("حفظ الميكروتك")
        await("أدخل اسم الشبكة لتمييز الميكروتك")
    }

    /**
     * Connecting shows the router's identity, version and own addresses, switches forwarding from
     * "no" to "local", and lists the three configured interfaces under the port picker.
     */
    @Test fun j4ConnectTurnsForwardingOn() {
        val router = router(forwarding = "no")
        screen()
        login(router.port)
        click("الاتصال")
        await("Core-R1")
        assertEquals("local", router.forwarding)
        await("7.16.2 (stable)")
        await("address=192.168.88.1/24") // the router's own addresses, as listed by the stand-in
        click("اختر منفذ الأكسس")
        listOf("ether1", "ether2", "bridge").forEach { rule.onNodeWithText(it).assertExists() }
    }

    /**
     * After a failed login the forwarding state stays "no", so nothing is changed on the router
     * before authentication succeeds.
     */
    @Test fun j4WrongPasswordIsExplained() {
        val router = router()
        screen()
        login(router.port, password = "wrong")
        click("الاتصال")
        await("اسم المستخدم أو كلمة المرور غير صحيحة")
        assertEquals("no", router.forwarding)
    }

    @Test fun j6ReprogramPicksAddressFromArp() {
        val router = router(forwarding = "local")
        router.attach("ether2", Listed("192.168.1.1"))
        router.attach("ether2", Listed("192.168.1.37"))
        router.attach("ether1", Listed("192.168.0.254"))
        screen(reprogram = true)
        // Nothing grants the licence feature "reprogram", so its mode card stays hidden.
        assertEquals(0, rule.onAllNodes(hasText("أكسس مبرمج مسبقًا")).fetchSemanticsNodes().size)
        login(router.port)
        click("الاتصال")
        await("Core-R1")
        click("اختر منفذ الأكسس")
        click("ether2")
        // ready() is called directly here so the button can be scrolled to before the click.
        rule.onNode(ready(hasText("تحديد من عناوين الشبكة"))).performScrollTo().performClick()
        await("192.168.1.37")
        assertEquals(0, rule.onAllNodes(hasText("192.168.0.254")).fetchSemanticsNodes().size)
        click("192.168.1.37")
        // Choosing an address fills the field holding the access point's current address.
        rule.waitUntil(10_000) { valueOf("عنوان IP الحالي للأكسس") == "192.168.1.37" }
    }
}
