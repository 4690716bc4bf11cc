/*
 * Top-level flow and the direct console. Console shows the licence screen until the user
 * continues, then mode cards above either the router screen or ManualConsole. The child screen
 * reports a working flag, which disables the cards and is passed to AutoLicenseSync. ManualConsole
 * keeps its connection, search and programming state in remembered holders and hands most of them
 * to PanelContent. Once a supported device is connected, it builds ApSettings from the typed
 * number and the licensed network name and launches applyAndVerify. A connected device whose board
 * is TP_LINK_BOARD gets TpLinkScreen instead.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The default Material theme with no overrides; it is used to wrap screens in tests.
 */
@Composable
fun AccessPointTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)

/** The licence screen first; once the user continues, the router or the direct console. */
@Composable
fun Console() {
    // working uses plain remember, so after recreation it starts false until the child reports
    // again. entered, mode and reprogram survive recreation through rememberSaveable.
    var working by remember { mutableStateOf(false) }
    var entered by rememberSaveable { mutableStateOf(false) }
    var mode by rememberSaveable { mutableStateOf(Mode.Automatic) }
    var reprogram by rememberSaveable { mutableStateOf(false) }
    // AutoLicenseSync is called before the entered check, so it is composed whether the licence
    // screen or the console is showing.
    AutoLicenseSync(working)
    if (!entered) {
        // The callback only flips entered; LicenseScreen decides when to call it.
        LicenseScreen { entered = true }
    } else Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.padding(16.dp, 8.dp), Arrangement.spacedBy(8.dp)) {
            // Switching mode also clears reprogram, so the other screen starts in its fresh-device
            // form. The cards are disabled while a child reports working, because leaving a screen
            // removes its composition and the coroutine scope of its running job with it.
            ModeCard("⇄", "عبر الميكروتك", "تلقائي", mode == Mode.Automatic, !working) { mode = Mode.Automatic; reprogram = false }
            ModeCard("⌁", "اتصال مباشر", "يدوي", mode == Mode.Manual, !working) { mode = Mode.Manual; reprogram = false }
        }
        // weight(1f) gives the active screen all the height left under the cards.
        Box(Modifier.weight(1f)) {
            when (mode) {
                // Each screen writes its own busy state back through the working callback.
                Mode.Automatic -> MikrotikScreen(reprogram, { reprogram = it }, { working = it })
                Mode.Manual -> ManualConsole(reprogram, { reprogram = it }, { working = it })
            }
        }
    }
}

/** The direct console: the phone is on the access point's own network. */
@Composable
internal fun ManualConsole(reprogram: Boolean, onReprogram: (Boolean) -> Unit, onWorking: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All holders use plain remember, so they are lost on recreation. They are passed as
    // MutableState so callees such as PanelContent and applyAndVerify can write to them directly.
    val hostState = remember { mutableStateOf("") }
    val usernameState = remember { mutableStateOf("root") }
    val detectedDeviceState = remember { mutableStateOf<SshProbe.Device?>(null) }
    val connectedState = remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    val statusState = remember { mutableStateOf("اتصل بشبكة الأكسس من الجوال ثم ابدأ.") }
    val deviceMacState = remember { mutableStateOf<String?>(null) }
    val passwordState = remember { mutableStateOf("") }
    val searchControlState = remember { mutableStateOf<SearchControl?>(null) }
    val searchingState = remember { mutableStateOf(false) }
    val tpConnectedPasswordState = remember { mutableStateOf("") }
    val detailsState = remember { mutableStateOf("") }
    val searchJobState = remember { mutableStateOf<Job?>(null) }
    val showDetailsState = remember { mutableStateOf(false) }
    val pendingCheck = remember { mutableStateOf<ApSettings?>(null) }
    val pendingMac = remember { mutableStateOf<String?>(null) }
    val pendingFirmware = remember { mutableStateOf(false) }
    val verification = remember { mutableStateOf("") }
    var number by remember { mutableStateOf("601") }
    // The effect relaunches whenever busy changes, so the parent sees every change. It also
    // reports false once on first composition.
    LaunchedEffect(busyState.value) { onWorking(busyState.value) }
    // Keyed on Unit, so the disposable is built once and its cleanup runs only when ManualConsole
    // leaves the composition.
    DisposableEffect(Unit) { SearchDisposable(searchControlState, searchJobState) }
    val device = detectedDeviceState.value
    // A connection to a TP_LINK_BOARD device hands the whole screen to TpLinkScreen. Its callback
    // clears connected and the detected device, so the next composition shows this console again.
    if (connectedState.value && device?.board == TP_LINK_BOARD) {
        TpLinkScreen(hostState.value, tpConnectedPasswordState.value, deviceMacState.value.orEmpty(), reprogram, manual = true, onWorking) {
            connectedState.value = false
            detectedDeviceState.value = null
        }
        // Returning early keeps any of the generic console from being drawn underneath.
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Panel {
            // PanelContent returns an extension lambda on ColumnScope, which is invoked here with
            // the panel's own scope.
            PanelContent(
                reprogram, hostState, usernameState, scope, context, detectedDeviceState, connectedState, onReprogram, busyState,
                statusState, deviceMacState, passwordState, searchControlState, searchingState, tpConnectedPasswordState,
                detailsState, searchJobState, showDetailsState,
            )(this)
        }
        // The settings panel needs both a live connection and a device marked supported; a null
        // device counts as unsupported.
        if (connectedState.value && device?.supported == true) Panel {
            // Text that is not an integer becomes 0 instead of throwing, so the preview keeps
            // drawing while the field is mid-edit.
            val apNumber = number.toIntOrNull() ?: 0
            val networkName = LicenseStore.get(context).networkName()
            // The SSIDs use the raw typed text, not the parsed number. For example, typing 0601
            // gives apNumber 601 for the address but keeps 0601 inside both SSIDs.
            val settings = ApSettings(apNumber, ApNumbering.ip(apNumber), " (A) (" + networkName + ") (" + number + ")⚡", " (B) (" + networkName + ") (" + number + ")⚡", "wifipassword123")
            Text("الإعدادات الجديدة", fontWeight = FontWeight.Bold)
            Field("رقم الأكسس", number, { number = it }, enabled = !busyState.value)
            // The address is only previewed for a valid number, while both SSIDs are always shown.
            PreviewLine("عنوان الإدارة الجديد", if (ApNumbering.valid(apNumber)) settings.ip else "—")
            PreviewLine("بث 5 GHz", settings.ssid5)
            PreviewLine("بث 2.4 GHz", settings.ssid2)
            // A non-null error() both shows its message here and disables programming in
            // ProvisionActions below.
            settings.error()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // busy is set before launch, so the buttons disable immediately. The trailing Unit
            // makes the lambda return Unit, not the Job that launch returns.
            val program = { withFirmware: Boolean ->
                busyState.value = true
                scope.launch {
                    // The job runs in the composition's scope, so leaving the screen cancels it.
                    // The holders are passed so applyAndVerify can write status, details, pending
                    // data, verification and busy as it goes.
                    applyAndVerify(
                        settings, deviceMacState.value, withFirmware, context, passwordState.value, true, reprogram, hostState,
                        usernameState, statusState, detailsState, passwordState, pendingCheck, pendingMac, pendingFirmware,
                        verification, connectedState, busyState,
                    )
                }
                Unit
            }
            // allowed returns false on any licence failure, so without a valid grant containing
            // the firmware feature, only plain programming can be pressed.
            ProvisionActions(
                !busyState.value && settings.error() == null, LicenseStore.get(context).allowed("firmware"),
                { program(false) }, { program(true) },
            )
        }
        // This appears only once applyAndVerify has written a verification message.
        if (verification.value.isNotEmpty()) Text(verification.value, Modifier.fillMaxWidth())
    }
    // Visibility depends only on showDetailsState. SelectionContainer lets the user select and
    // copy the details text.
    if (showDetailsState.value) AlertDialog(
        onDismissRequest = { showDetailsState.value = false },
        confirmButton = { TextButton({ showDetailsState.value = false }) { Text("إغلاق") } },
        title = { Text("تفاصيل") },
        text = { SelectionContainer { Text(detailsState.value) } },
    )
}
