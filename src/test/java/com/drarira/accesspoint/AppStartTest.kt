package com.drarira.accesspoint

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.drarira.accesspoint.stubs.AndroidKeyStoreStandIn
import com.drarira.accesspoint.stubs.LicenseServerStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The licence gate and its automatic sync, from the app's start; the new settings of the router screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = LicenseServerStandIn.start().also { System.setProperty("license.url", it.url) }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.close()

    /**
     * Scrolls first so the field is on screen; replacement drops any earlier text.
     */
    private fun type(label: String, text: String) = app.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    @Test
    fun automaticSyncReportsTheServersRefusal() {
        // A request sent earlier keeps the store activated; it grants nothing.
        app.activity.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putBoolean("requestPending", true).commit()
        // The shadow connectivity manager is made to report the active network as validated before
        // the refresh request is sent.
        val connectivity = app.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        // trySend places the refresh request on the channel without suspending the test thread.
        LicenseSyncState.refreshRequests.trySend(Unit)
        // Waits up to 10 s for the notice that the sync failed and will be retried.
        app.waitUntil(10_000) {
            app.onAllNodesWithText("تعذرت المزامنة؛ سنعيد المحاولة تلقائيًا. يستمر العمل ضمن الصلاحية المحفوظة.").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun freeTrialReachesTheLicenceServerAndItsRefusalKeepsTheGateClosed() {
        type("الاسم الكامل", "فني")
        type("اسم الشركة أو الشبكة", "الركن")
        type("هاتف التواصل الحقيقي", "77 123")
        // With this short phone number, both activation buttons stay disabled.
        app.onNodeWithText("تفعيل التجربة المجانية").performScrollTo().assertIsNotEnabled()
        app.onNodeWithText("طلب تفعيل للإدارة").assertIsNotEnabled()
        // The longer number with a country prefix enables the request button.
        type("هاتف التواصل الحقيقي", "+967 771 234")
        app.onNodeWithText("طلب تفعيل للإدارة").assertIsEnabled()
        app.onNodeWithText("تفعيل التجربة المجانية").performScrollTo().performClick()
        app.waitUntil(10_000) { app.onAllNodesWithText(LicenseServerStandIn.MESSAGE).fetchSemanticsNodes().isNotEmpty() }
        // The refusal stores no envelope, so the continue button stays disabled.
        app.onNodeWithText("متابعة إلى الخريطة").performScrollTo().assertIsNotEnabled()
    }
}

@RunWith(RobolectricTestRunner::class)
class NumberingTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun numberPreviewsAddressAndBothSsidsAndRefusesXx00() {
        AndroidKeyStoreStandIn.install()
        rule.setContent { AccessPointTheme { MikrotikScreen(reprogram = false, onReprogram = {}, onWorking = {}) } }
        // performScrollTo fails when no node matches, so this line also asserts that the address
        // for the default number is shown.
        rule.onNodeWithText("192.168.60.1").performScrollTo()
        rule.onNodeWithText(" (A) (الركن) (601)⚡").assertExists()
        rule.onNodeWithText(" (B) (الركن) (601)⚡").assertExists()
        // 700 is refused: the range message must appear and the programming button must be
        // disabled.
        rule.onNodeWithText("رقم الأكسس التالي").performScrollTo().performTextReplacement("700")
        rule.onNodeWithText("رقم الأكسس من 201 إلى 2599، باستثناء الأرقام المنتهية بـ00").performScrollTo()
        rule.onNodeWithText("برمجة الجهاز").assertIsNotEnabled()
    }
}
