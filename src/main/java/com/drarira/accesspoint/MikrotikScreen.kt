/*
 * Drives the access-point provisioning screen: connect to a MikroTik router over SSH, choose the
 * interface the access point sits behind, search factory or known addresses through the router's
 * forwarding, confirm programming, then verify the device at its new address. MikrotikScreen
 * creates every value as a MutableState and hands those same objects to panels and to suspend
 * helpers such as connectRouter, search, discover and verifyPending, which write results back. A
 * programming job is stored as JSON under "pending" before it starts. Verification moves its MAC
 * into the "macs" set and drops "pending" in one commit. Callers set busy before launching a
 * helper, and the helper clears it.
 */
package com.drarira.accesspoint

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import org.json.JSONObject
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import android.content.SharedPreferences
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns all screen state: each value is a remembered MutableState plus a by-delegate, and the
 * MutableState objects themselves go to child panels and helpers so their writes recompose this
 * screen. reprogram switches between scanning factory addresses and working on an
 * already-programmed device. onWorking is told every change of busy.
 */
@Composable
fun MikrotikScreen(reprogram: Boolean, onReprogram: (Boolean) -> Unit, onWorking: (Boolean) -> Unit) {
    val permissionRevision by LicenseSyncState.revision.collectAsState()
    // Read so the screen recomposes whenever the licence revision changes.
    permissionRevision
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the pending job as a JSON string under "pending" and the MACs of verified devices as a
    // string set under "macs".
    val store = remember { context.getSharedPreferences("verified_devices", Context.MODE_PRIVATE) }
    val saved = remember { store.getString("pending", null)?.let(::JSONObject) }
    val profileStore = remember { RouterProfiles(context) }
    // A failed load is kept as a Result instead of throwing, so the screen opens with an empty
    // book and the message set below.
    val initialBook = remember {
        runCatching { profileStore.load() }
    }
    val profileBookState = remember { mutableStateOf(initialBook.getOrNull() ?: RouterProfileBook()) }; var profileBook by profileBookState
    // Takes the book's selected profile, else the first profile whose host equals the host in the
    // saved pending record, so an unfinished job reopens on its own router. The result is null
    // when neither matches.
    val initialProfile = remember {
        profileBook.profiles.firstOrNull { it.id == profileBook.selected }
            ?: profileBook.profiles.firstOrNull { it.host == saved?.optString("routerHost") }
    }
    val profileIdState = remember { mutableStateOf(initialProfile?.id) }; var profileId by profileIdState; val profileNameState = remember { mutableStateOf(initialProfile?.name.orEmpty()) }; var profileName by profileNameState
    // Set only when loading failed; nothing here rewrites the stored book.
    val profileMessageState = remember {
        mutableStateOf(
            if (initialBook.isFailure) "تعذر فتح بيانات الميكروتكات المحفوظة. لم يتم حذفها أو استبدالها." else ""
        )
    }; var profileMessage by profileMessageState
    val deletingProfileState = remember { mutableStateOf<RouterProfile?>(null) }; var deletingProfile by deletingProfileState
    // Verified MACs are read once from preferences; verifyPending keeps this state and the stored
    // set in step.
    val completedState = remember {
        mutableStateOf(store.getStringSet("macs", emptySet())!!.toSet())
    }; var completed by completedState
    // Each router field takes the profile's value first, then the saved pending record, then a
    // default: user "admin" and, below, port "22".
    val routerHostState = remember { mutableStateOf(initialProfile?.host ?: saved?.optString("routerHost").orEmpty()) }; var routerHost by routerHostState; val routerUserState = remember { mutableStateOf(initialProfile?.username ?: saved?.optString("routerUser") ?: "admin") }; var routerUser by routerUserState
    // apLoginPassword is the typed access-point password only in reprogram mode and empty
    // otherwise, and it is what provisioning receives. apUser uses rememberSaveable, so it
    // survives configuration changes, while the passwords here reset with plain remember.
    val routerPasswordState = remember { mutableStateOf(initialProfile?.password.orEmpty()) }; var routerPassword by routerPasswordState; val routerPortState = remember { mutableStateOf(initialProfile?.port?.toString() ?: saved?.optString("routerPort") ?: "22") }; var routerPort by routerPortState; val apPasswordState = remember { mutableStateOf("") }; var apPassword by apPasswordState; val apLoginPassword = if (reprogram) apPassword else ""; val apUserState = rememberSaveable { mutableStateOf("root") }; var apUser by apUserState
    val manualIpState = rememberSaveable { mutableStateOf("") }; var manualIp by manualIpState
    val knownAddressesState = remember { mutableStateOf(emptyList<String>()) }; var knownAddresses by knownAddressesState
    val addressMenuState = remember { mutableStateOf(false) }; var addressMenu by addressMenuState
    // Router connection code: RouterStatus reads 1 as connecting and -1 as failed. connectRouter
    // writes 2 on success or -1 with routerError, and the resets write 0.
    val routerStateState = remember { mutableStateOf(0) }; var routerState by routerStateState
    val routerErrorState = remember { mutableStateOf("") }; var routerError by routerErrorState
    // Access-point search code on a similar scale: search writes 1 while running, 2 for a
    // supported device, and -1 with apError otherwise.
    val apStateState = remember { mutableStateOf(0) }; var apState by apStateState
    val apErrorState = remember { mutableStateOf("") }; var apError by apErrorState
    val showLogState = remember { mutableStateOf(false) }; var showLog by showLogState
    // The access-point number as typed; text that is not an integer becomes apNumber 0 below.
    val numberState = rememberSaveable { mutableStateOf("601") }; var number by numberState
    val networkNameOverrideState = remember { mutableStateOf<String?>(null) }; var networkNameOverride by networkNameOverrideState
    // Recomputed on every recomposition in this order: the override, the licence profile's
    // networkName, the trimmed profile name, then a fixed fallback. Example: no override, a blank
    // licence name and profile name " Home " give "Home".
    val networkName = networkNameOverride ?: LicenseStore.get(context).profile().optString("networkName").ifBlank {
        profileName.trim().ifBlank { "الركن" }
    }
    val infoState = remember { mutableStateOf<RouterInfo?>(null) }; var info by infoState
    val selectedInterfaceState = rememberSaveable { mutableStateOf("") }; var selectedInterface by selectedInterfaceState
    val interfacesOpenState = remember { mutableStateOf(false) }; var interfacesOpen by interfacesOpenState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val searchJobState = remember { mutableStateOf<Job?>(null) }; var searchJob by searchJobState
    val searchControlState = remember { mutableStateOf<SearchControl?>(null) }; var searchControl by searchControlState
    val searchingState = remember { mutableStateOf(false) }; var searching by searchingState
    // Keyed on Unit, so it is created once and hands the search control and job states to
    // SearchDisposable for when the screen leaves composition.
    DisposableEffect(Unit) { SearchDisposable(searchControlState, searchJobState) }
    // Reports busy to the host each time it changes.
    LaunchedEffect(busy) { onWorking(busy) }
    val statusState = remember { mutableStateOf("أدخل بيانات الميكروتك ثم افحص الاتصال.") }; var status by statusState
    val candidateState = remember { mutableStateOf<Candidate?>(null) }; var candidate by candidateState
    // Rebuilds the saved job only when its host, user and port text equal the form's, the same
    // test pendingForRouter applies. The JSON keys must match those written by the confirm button.
    val pendingState = remember {
        mutableStateOf(
            saved?.takeIf {
                it.optString("routerHost") == routerHost &&
                it.optString("routerUser") == routerUser &&
                it.optString("routerPort") == routerPort
            }?.let {
                val candidate = Candidate(it.getString("factoryIp"), it.getString("mac"))
                val settings = ApSettings(it.getInt("number"), it.getString("ip"), it.getString("ssid5"), it.getString("ssid2"), "wifipassword123")
                PendingDevice(candidate, settings, it.optBoolean("single"), it.optBoolean("firmware"), it.optBoolean("settingsOnly"))
            }
        )
    }; var pending by pendingState
    val confirmState = remember { mutableStateOf(false) }; var confirm by confirmState
    val settingsOnlyState = remember { mutableStateOf(false) }; var settingsOnly by settingsOnlyState; val updateSystemState = remember { mutableStateOf(false) }; var updateSystem by updateSystemState; val logState = remember { mutableStateOf("") }; var log by logState
    // A port that is not a number becomes 0 in the login; the text field itself keeps what was
    // typed.
    val login = RouterLogin(routerHost, routerUser, routerPassword, routerPort.toIntOrNull() ?: 0)
    val apNumber = number.toIntOrNull() ?: 0
    val apIp = ApNumbering.ip(apNumber)
    // Both SSIDs embed the network name and the number text. With networkName "X" and number
    // "601", the first is " (A) (X) (601)⚡".
    val settings = ApSettings(apNumber, apIp, " (A) (" + networkName + ") (" + number + ")⚡", " (B) (" + networkName + ") (" + number + ")⚡", "wifipassword123")
    // True while a job runs or a job awaits verification. Panels receive it, and search returns
    // without doing anything when it is set.
    val locked = busy || pending != null
    // Runs on first composition and whenever the router identity changes. It clears the
    // connection, discovery and interface choice, then reloads the pending job that belongs to the
    // new host, user and port. Example: changing the port from "22" to "2222" drops a job recorded
    // for port "22".
    LaunchedEffect(routerHost, routerUser, routerPort) { info = null; routerState = 0; routerError = ""; candidate = null; selectedInterface = ""; knownAddresses = emptyList(); pending = pendingForRouter(store, routerHostState, routerUserState, routerPortState) }
    // A mode or manual-address change discards the discovered device, unless a job is pending.
    LaunchedEffect(reprogram, manualIp) { if (pending == null) { candidate = null } }
    // Any change to access-point credentials, router fields, interface or mode discards the last
    // search result and its state, whether or not a job is pending.
    LaunchedEffect(apUser, apPassword, manualIp, routerHost, routerUser, routerPassword, routerPort, selectedInterface, reprogram) { apState = 0; apError = ""; candidate = null }
    Scaffold(
        modifier = Modifier.fillMaxSize().imePadding(),
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                // MikrotikScreenContent is constructed with the shared states and immediately
                // invoked to emit the bottom bar.
                MikrotikScreenContent(store, selectedInterfaceState, manualIpState, busyState, profileIdState, profileNameState, networkNameOverrideState, routerHostState, routerUserState, routerPasswordState, routerPortState, pendingState, infoState, candidateState, knownAddressesState, apPasswordState, addressMenuState, interfacesOpenState, routerStateState, routerErrorState, apStateState, apErrorState, logState, statusState, profileMessageState, profileBookState, scope, profileStore)()
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The background is green once connected, red after a failed connection and neutral
            // otherwise; RouterStatus picks its text with the same precedence.
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(if (info != null) 0xFFE1F5E8 else if (routerState == -1) 0xFFFFE5E5 else 0xFFE5EDF4)) {
                RouterStatus(info, routerState, profileName, routerHost, routerPort, routerError)
            }
            Panel {
                MikrotikPanelContent(locked, scope, login, selectedInterfaceState, profileNameState, routerHostState, infoState, candidateState, routerUserState, routerPasswordState, busyState, routerPortState, profileStore, profileIdState, profileBookState, profileMessageState, deletingProfileState, routerStateState, routerErrorState, statusState, logState, interfacesOpenState, reprogram, manualIpState, apUserState, apStateState, apErrorState, searchControlState, searchingState, apPasswordState, completedState, searchJobState)
            }
            Panel {
                MikrotikPanel(reprogram, manualIpState, locked, scope, login, selectedInterfaceState, apUserState, apStateState, apErrorState, candidateState, onReprogram, context, infoState, busyState, statusState, searchControlState, searchingState, apPasswordState, completedState, logState, searchJobState, knownAddressesState, addressMenuState)
            }
            Panel {
                // invoke is called inside with(...) so it runs with the NumberingPanel instance as
                // receiver.
                with(NumberingPanel(numberState, locked, networkName, apNumber, settings, context, networkNameOverrideState, candidateState, settingsOnlyState, updateSystemState, confirmState)) { invoke() }
            }
            Panel {
                ProgressPanel(scope, login, context, store, reprogram, pendingState, statusState, completedState, candidateState, manualIpState, numberState, apPasswordState, apUserState, logState, busyState, showLogState)
            }
        }
    }

    // Shown while a profile awaits delete confirmation. Confirming closes the dialog, sets busy,
    // then launches deleteProfile with every state it may reset.
    deletingProfile?.let { profile ->
        AlertDialog(
            onDismissRequest = { deletingProfile = null },
            title = { Text("حذف " + profile.name + "؟") },
            text = { Text("ستُحذف بيانات الدخول المحفوظة لهذا الميكروتك.") },
            confirmButton = { TextButton(onClick = {
                deletingProfile = null
                busy = true
                scope.launch { deleteProfile(profileStore, profile, profileBookState, profileIdState, profileNameState, networkNameOverrideState, routerHostState, routerUserState, routerPasswordState, routerPortState, store, pendingState, infoState, candidateState, selectedInterfaceState, knownAddressesState, manualIpState, apPasswordState, addressMenuState, interfacesOpenState, routerStateState, routerErrorState, apStateState, apErrorState, logState, statusState, profileMessageState, busyState) }
                }) { Text("حذف الميكروتك") } },
            dismissButton = { TextButton(onClick = { deletingProfile = null }) { Text("إلغاء") } }
        )
    }
    // The notice is chosen by settingsOnly first and updateSystem second, so settingsOnly wins
    // when both are set.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text(if (updateSystem) "ضبط الأكسس مع تحديث النظام" else "برمجة الأكسس ${number}") },
        text = {
            val notice = if (settingsOnly) "سيتم حفظ إعدادات الأكسس فقط دون تحميل سوفت أو ملف إقلاع.\n"
                else if (updateSystem) "\u0633\u064a\u064f\u062b\u0628\u0651\u062a \u0633\u0648\u0641\u062a ExampleNet \u0628\u062a\u062b\u0628\u064a\u062a \u0646\u0638\u064a\u0641 \u062b\u0645 \u062a\u064f\u0637\u0628\u0651\u0642 \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0639\u0645\u064a\u0644 \u0628\u0639\u062f \u0627\u0644\u0625\u0642\u0644\u0627\u0639. \u0639\u0646\u062f \u0627\u0644\u062a\u0635\u0641\u064a\u0631 \u064a\u0639\u0648\u062f \u0627\u0633\u0645 \u0627\u0644\u0628\u062b \u0625\u0644\u0649 ExampleNet - 700000000_2G \u0648_5G. \u0642\u062f \u064a\u0633\u062a\u063a\u0631\u0642 3\u20135 \u062f\u0642\u0627\u0626\u0642.\n"
                else ""
            Text(
                notice + "الجهاز: " + candidate?.mac + "\nالعنوان الجديد: " + settings.ip + "\n" +
                    (if (!settingsOnly) "\u064a\u064f\u062d\u062f\u0651\u062b \u0645\u062d\u0645\u0651\u0644 \u0627\u0644\u0625\u0642\u0644\u0627\u0639 \u0627\u0644\u0645\u062a\u0648\u0627\u0641\u0642 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0639\u0646\u062f \u0627\u0644\u062d\u0627\u062c\u0629 \u0645\u0639 \u0646\u0633\u062e\u0629 \u0627\u062d\u062a\u064a\u0627\u0637\u064a\u0629 \u0639\u0644\u0649 \u0627\u0644\u062c\u0648\u0627\u0644. " else "") +
                    "\u0623\u0628\u0642\u0650 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0645\u0641\u062a\u0648\u062d\u0627\u064b \u0648\u0627\u0644\u0643\u0647\u0631\u0628\u0627\u0621 \u062b\u0627\u0628\u062a\u0629. \u064a\u062c\u0628 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0645\u0633\u0627\u0631 \u0627\u0644\u0625\u062f\u0627\u0631\u0629 \u0648VLAN \u0645\u062c\u0647\u0632\u064a\u0646 \u0645\u0633\u0628\u0642\u0627\u064b \u0641\u064a \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u062a\u0643."
            )
        },
        confirmButton = { TextButton(onClick = onClick@{
            // The dialog closes before any check, so every early return below leaves it shut.
            confirm = false
            // Only one programming job may wait for verification at a time.
            if (store.getString("pending", null) != null) {
                // The stored record is checked instead of the pending state because pending is
                // filled only when the record matches the router in the form. A job recorded for
                // another saved router still blocks here.
                status = "توجد عملية سابقة بانتظار التحقق. اختر راوترها من المحفوظات وأكمل التحقق قبل بدء برمجة جديدة."
                return@onClick
            }
            // Without a discovered device nothing starts and no message is shown.
            val device = candidate ?: return@onClick
            // reprogram becomes the job's single flag and updateSystem its firmware flag.
            // verifyPending uses single to stop after one device instead of searching for the
            // next.
            val job = PendingDevice(device, settings, reprogram, updateSystem, settingsOnly)
            // These are the same keys read back at startup and by pendingForRouter. The port is
            // stored as the typed text, so later matching is exact text, not numeric.
            val record = JSONObject()
                .put("routerHost", routerHost)
                .put("routerUser", routerUser)
                .put("routerPort", routerPort)
                .put("factoryIp", device.ip).put("mac", device.mac)
                .put("number", settings.number).put("ip", settings.ip)
                .put("ssid5", settings.ssid5).put("ssid2", settings.ssid2)
                .put("single", job.single).put("firmware", job.firmware)
                .put("settingsOnly", job.settingsOnly)
            // commit writes synchronously and reports failure, so the job is on disk before
            // provisioning starts and a later launch can still restore and verify it.
            if (!store.edit().putString("pending", record.toString()).commit()) {
                status = "تعذر حفظ حالة العملية؛ لم تبدأ البرمجة."
                return@onClick
            }
            // Setting pending makes locked true, which blocks further searches until verification
            // clears it.
            pending = job
            busy = true
            status = "جار\u064d التحقق من الهوية وحفظ نسخة احتياطية وتطبيق الإعدادات..."
            // Provisioning gets apLoginPassword, which is empty outside reprogram mode, and the
            // job that was just persisted.
            scope.launch { runProvisioning(context, login, device, apLoginPassword, job, apUserState, statusState, logState, store, pendingState, completedState, candidateState, manualIpState, numberState, reprogram, apPasswordState, busyState) }
        }) { Text("تأكيد") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("إلغاء") } }
    )

}

// Shows the connected router's summary, the connection in progress, its error, or the saved name and address.
@Composable
private fun RouterStatus(info: RouterInfo?, routerState: Int, profileName: String, routerHost: String, routerPort: String, routerError: String) {
    // Precedence is router info, then connecting, then the error, then the saved name and address.
    // A blank name and host with port "22" show the fallback name followed by " · —:22".
    Text(
        when {
            info != null -> info.summary
            routerState == 1 -> "جارٍ الاتصال بالميكروتك..."
            routerState == -1 -> routerError
            else -> profileName.ifBlank { "ميكروتك جديد" } + " · " + routerHost.ifBlank { "—" } + ":" + routerPort
        },
        Modifier.padding(12.dp),
    )
}

// Status and progress, the job awaiting verification with its retry, and the log behind a dialog.
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.ProgressPanel(
    scope: CoroutineScope,
    login: RouterLogin,
    context: Context,
    store: SharedPreferences,
    reprogram: Boolean,
    pending: MutableState<PendingDevice?>,
    status: MutableState<String>,
    completed: MutableState<Set<String>>,
    candidate: MutableState<Candidate?>,
    manualIp: MutableState<String>,
    number: MutableState<String>,
    apPassword: MutableState<String>,
    apUser: MutableState<String>,
    log: MutableState<String>,
    busy: MutableState<Boolean>,
    showLog: MutableState<Boolean>,
) {
    Text(status.value)
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The job waiting for verification gets a retry button. The button is disabled while busy and
    // sets busy before launching; runPendingVerification clears it.
    pending.value?.let { job ->
        Text("بانتظار التحقق: الأكسس ${job.settings.number} · ${job.device.mac}", fontWeight = FontWeight.Bold)
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    runPendingVerification(store, pending, status, login, context, completed, candidate, manualIp, number, reprogram, apPassword, apUser, log, busy)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text("إعادة التحقق") }
    }
    // The log button appears only once some step has written a non-blank log.
    if (log.value.isNotBlank()) TextButton({ showLog.value = true }) { Text("السجل") }
    if (showLog.value) AlertDialog(
        onDismissRequest = { showLog.value = false },
        confirmButton = { TextButton({ showLog.value = false }) { Text("إغلاق") } },
        title = { Text("السجل") },
        text = { SelectionContainer { Text(log.value) } },
    )
}

// One item per router interface; outside reprogram mode, picking one starts the search on it.
@Composable
@Suppress("LongParameterList")
internal fun InterfaceMenuContent(
    info: MutableState<RouterInfo?>,
    selectedInterface: MutableState<String>,
    reprogram: Boolean,
    locked: Boolean,
    manualIp: MutableState<String>,
    apUser: MutableState<String>,
    scope: CoroutineScope,
    login: RouterLogin,
    candidate: MutableState<Candidate?>,
    interfacesOpen: MutableState<Boolean>,
    apState: MutableState<Int>,
    apError: MutableState<String>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    searchControl: MutableState<SearchControl?>,
    searching: MutableState<Boolean>,
    apPassword: MutableState<String>,
    completed: MutableState<Set<String>>,
    log: MutableState<String>,
    searchJob: MutableState<Job?>,
) {
    // There are no items until the router is connected. Outside reprogram mode, picking an
    // interface searches the factory addresses at once, because existing is false. In reprogram
    // mode it only records the choice. search itself returns early when locked.
    info.value?.interfaces.orEmpty().forEach { name ->
        DropdownMenuItem(
            text = { Text(name) },
            onClick = {
                selectedInterface.value = name
                interfacesOpen.value = false
                if (!reprogram) {
                    search(reprogram, locked, scope, info, selectedInterface, manualIp, apUser, apState, apError, busy, candidate, status,
                        searchControl, searching, login, apPassword, completed, log, searchJob, existing = false)
                }
            },
        )
    }
}

/**
 * Labels the save button as a new save when no profile is selected and as an update when one is.
 */
@Composable
internal fun ProfileSaveLabel(profileId: MutableState<String?>) {
    Text(if (profileId.value == null) "حفظ الميكروتك" else "تحديث المحفوظ")
}

// Saves the router profile on IO and hands the book, its selected id and a message back; busy is cleared after.
internal suspend fun saveRouterProfile(
    profileStore: RouterProfiles,
    profile: RouterProfile,
    profileBook: MutableState<RouterProfileBook>,
    profileId: MutableState<String?>,
    profileMessage: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Saving runs on the IO dispatcher. The resulting book is applied back on the caller's
    // context, and its selected id becomes the current profile id.
    val result = withContext(Dispatchers.IO) { runCatching { profileStore.save(profile) } }
    result.onSuccess { book ->
        profileBook.value = book
        profileId.value = book.selected
        profileMessage.value = "تم حفظ ${profile.name}."
    }
    // Uses the exception's message when it has one, else a generic message.
    result.onFailure { profileMessage.value = it.message ?: "تعذر حفظ الميكروتك." }
    busy.value = false
}

// Connects to the router, turning its SSH forwarding on when needed; busy is cleared after.
@Suppress("LongParameterList")
internal suspend fun connectRouter(
    login: RouterLogin,
    info: MutableState<RouterInfo?>,
    log: MutableState<String>,
    routerState: MutableState<Int>,
    selectedInterface: MutableState<String>,
    status: MutableState<String>,
    routerError: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // enableAccess runs on the IO dispatcher inside runCatching, so every failure ends in the
    // onFailure branch below.
    val result = withContext(Dispatchers.IO) { runCatching { MikrotikClient.enableAccess(login) } }
    result.onSuccess {
        info.value = it
        routerState.value = 2
        // Keeps the chosen interface only if the router still lists it. For example, "ether5" is
        // cleared when the router lists ether1 to ether4.
        if (selectedInterface.value !in it.interfaces) selectedInterface.value = ""
        status.value = "تم الاتصال بالميكروتك. اختر منفذ الأكسس."
        log.value = it.summary
    }
    result.onFailure {
        routerState.value = -1
        // The raw message goes to the log and a translated hint to the status; friendlyError
        // decides the hint by its matching order.
        routerError.value = friendlyError(it.message)
        status.value = routerError.value
        log.value = it.message.orEmpty()
    }
    busy.value = false
}

// Starts the access-point search through the selected interface, or records why it cannot start.
internal fun search(
    reprogram: Boolean,
    deployLocked: Boolean,
    scope: CoroutineScope,
    mikrotikState: MutableState<RouterInfo?>,
    selectedInterfaceState: MutableState<String>,
    apManualIpState: MutableState<String>,
    apUserState: MutableState<String>,
    apStateState: MutableState<Int>,
    apErrorState: MutableState<String>,
    busyState: MutableState<Boolean>,
    discoveryState: MutableState<Candidate?>,
    statusState: MutableState<String>,
    searchControlState: MutableState<SearchControl?>,
    searchActiveState: MutableState<Boolean>,
    login: RouterLogin,
    apPasswordState: MutableState<String>,
    completedState: MutableState<Set<String>>,
    logState: MutableState<String>,
    searchJobState: MutableState<Job?>,
    existing: Boolean,
) {
    // While locked nothing changes, not even apError.
    if (deployLocked) return
    val mikrotik = mikrotikState.value
    // Checks run top to bottom and the first failure is shown. The order is: connection,
    // forwarding enabled, interface chosen, a valid manual IP (only for an existing-device
    // search), then a non-blank access-point user.
    val error = if (mikrotik == null) "اتصل بالميكروتك أولاً."
    else if (!mikrotik.tunnelEnabled) "أعد الاتصال بالميكروتك لتفعيل الوصول للأكسسات."
    else if (selectedInterfaceState.value.isBlank()) "اختر المنفذ الموجود عليه الأكسس."
    else if (existing && !validIp(apManualIpState.value)) "أدخل IP الأكسس المبرمج بشكل صحيح."
    else if (apUserState.value.isBlank()) "أدخل اسم مستخدم الأكسس."
    else null
    if (error != null) {
        apStateState.value = -1
        apErrorState.value = error
        return
    }
    // Marks the search as running and clears the previous device before the coroutine starts, so
    // the screen locks at once.
    busyState.value = true; discoveryState.value = null; apStateState.value = 1; apErrorState.value = ""; statusState.value = "جارٍ التعرف على الأكسس..."
    // Each search gets a fresh SearchControl. Storing it and the job lets other code stop this
    // particular search, and the finally block below uses the control as identity.
    val control = SearchControl(); searchControlState.value = control; searchActiveState.value = true; searchJobState.value = scope.launch {
        try {
            // runCatching would also catch a cancellation, which is why activity is re-checked
            // right after it.
            val result = runCatching { discover(reprogram, apManualIpState, login, apPasswordState, apUserState, completedState, existing, control) }
            // Stop before touching the screen state if this search was cancelled meanwhile.
            ensureActive(); control.checkActive()
            result.onSuccess {
                discoveryState.value = it
                // A device that answered but is not supported is still stored as the candidate,
                // with state -1 and an explanation.
                apStateState.value = if (it?.supported == true) 2 else -1
                apErrorState.value = if (it?.supported == true) "" else "الجهاز يستجيب، لكن تسجيل دخول SSH لم ينجح أو نوع الجهاز غير مدعوم."
                statusState.value = if (it?.supported == true) "تم الاتصال بالأكسس." else "تم العثور على الجهاز؛ برمجته غير متاحة بهذه النسخة أو لم تنجح مصادقة SSH."
            }
            result.onFailure {
                apStateState.value = -1
                apErrorState.value = it.message ?: "تعذر الاتصال"
                statusState.value = "تعذر الاتصال بالأكسس: ${it.message}"
                logState.value = it.message.orEmpty()
            }
        } catch (e: CancellationException) {
            // On the JVM, the coroutine CancellationException is this same class. Rethrowing it
            // lets the finally block run and ends the coroutine as cancelled instead of reporting
            // an error.
            throw e
        } finally {
            // Cancels the control once this search is over, whatever the outcome.
            control.cancel()
            // Only the search whose control is still current resets the shared flags. An older
            // search that ends late must not clear busy for a newer one.
            if (searchControlState.value === control) {
                searchControlState.value = null
                searchJobState.value = null
                searchActiveState.value = false
                busyState.value = false
            }
        }
    }
}

// Verifies the pending device and always clears the busy flag afterwards.
@Suppress("LongParameterList")
internal suspend fun runPendingVerification(
    store: SharedPreferences,
    pending: MutableState<PendingDevice?>,
    status: MutableState<String>,
    login: RouterLogin,
    context: Context,
    completed: MutableState<Set<String>>,
    candidate: MutableState<Candidate?>,
    manualIp: MutableState<String>,
    number: MutableState<String>,
    reprogram: Boolean,
    apPassword: MutableState<String>,
    apUser: MutableState<String>,
    log: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Exceptions from verifyPending, including cancellation, still propagate after the finally
    // block resets busy.
    try {
        verifyPending(
            store,
            pending,
            status,
            login,
            context,
            completed,
            candidate,
            manualIp,
            number,
            reprogram,
            apPassword,
            apUser,
            log,
        )
    } finally {
        setBusy(busy, false)
    }
}

/**
 * discover tries these in list order for a factory search, and the first address that yields a
 * device ends the scan.
 */
internal val factoryAddresses = listOf("192.168.1.1", "192.168.0.1", "192.168.0.254", "192.168.1.254")

internal fun validIp(value: String): Boolean {
    val parts = value.split('.')
    return parts.size == 4 && parts.all { part ->
        part.isNotEmpty() && part.all(Char::isDigit) && (part.toIntOrNull() in 0..255)
    }
}

/**
 * Matches the raw message case-insensitively, and the first match wins, so "Auth fail: timeout"
 * maps to the credentials text. A null or blank message that matches nothing gives the generic
 * text; any other unmatched message is shown as it is.
 */
private fun friendlyError(message: String?): String = when {
    message.orEmpty().contains("auth", ignoreCase = true) ->
        "اسم المستخدم أو كلمة المرور غير صحيحة، أو الحساب لا يسمح بدخول SSH."
    message.orEmpty().contains("refused", ignoreCase = true) ->
        "الراوتر رفض الاتصال؛ تحقق من منفذ SSH وتفعيل الخدمة."
    message.orEmpty().contains("timeout", ignoreCase = true) || message.orEmpty().contains("timed out", ignoreCase = true) ->
        "انتهت مهلة الاتصال؛ تحقق من عنوان الراوتر والشبكة."
    message.orEmpty().contains("UnknownHost", ignoreCase = true) ->
        "تعذر العثور على عنوان الراوتر."
    else -> message?.takeIf(String::isNotBlank) ?: "تعذر الاتصال بالميكروتك."
}

private fun profileBook(delegate: MutableState<RouterProfileBook>) = delegate.value
@JvmName("profileBookOf")
private fun MutableState<RouterProfileBook>.profileBook() = profileBook(this)
private fun setProfileBook(delegate: MutableState<RouterProfileBook>, value: RouterProfileBook) {
    delegate.value = value
}
@JvmName("setProfileBookOf")
private fun MutableState<RouterProfileBook>.setProfileBook(value: RouterProfileBook) {
    setProfileBook(this, value)
}

private fun profileId(delegate: MutableState<String?>) = delegate.value
@JvmName("profileIdOf")
private fun MutableState<String?>.profileId() = profileId(this)
private fun setProfileId(delegate: MutableState<String?>, value: String?) {
    delegate.value = value
}
@JvmName("setProfileIdOf")
private fun MutableState<String?>.setProfileId(value: String?) {
    setProfileId(this, value)
}

private fun profileName(delegate: MutableState<String>) = delegate.value
@JvmName("profileNameOf")
private fun MutableState<String>.profileName() = profileName(this)
private fun setProfileName(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setProfileNameOf")
private fun MutableState<String>.setProfileName(value: String) {
    setProfileName(this, value)
}

private fun profileMessage(delegate: MutableState<String>) = delegate.value
@JvmName("profileMessageOf")
private fun MutableState<String>.profileMessage() = profileMessage(this)
private fun setProfileMessage(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setProfileMessageOf")
private fun MutableState<String>.setProfileMessage(value: String) {
    setProfileMessage(this, value)
}

private fun deletingProfile(delegate: MutableState<RouterProfile?>) = delegate.value
@JvmName("deletingProfileOf")
private fun MutableState<RouterProfile?>.deletingProfile() = deletingProfile(this)
private fun setDeletingProfile(delegate: MutableState<RouterProfile?>, value: RouterProfile?) {
    delegate.value = value
}
@JvmName("setDeletingProfileOf")
private fun MutableState<RouterProfile?>.setDeletingProfile(value: RouterProfile?) {
    setDeletingProfile(this, value)
}

private fun completed(delegate: MutableState<Set<String>>) = delegate.value
@JvmName("completedOf")
private fun MutableState<Set<String>>.completed() = completed(this)
private fun setCompleted(delegate: MutableState<Set<String>>, value: Set<String>) {
    delegate.value = value
}
@JvmName("setCompletedOf")
private fun MutableState<Set<String>>.setCompleted(value: Set<String>) {
    setCompleted(this, value)
}

private fun routerHost(delegate: MutableState<String>) = delegate.value
@JvmName("routerHostOf")
private fun MutableState<String>.routerHost() = routerHost(this)
private fun setRouterHost(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setRouterHostOf")
private fun MutableState<String>.setRouterHost(value: String) {
    setRouterHost(this, value)
}

private fun routerUser(delegate: MutableState<String>) = delegate.value
@JvmName("routerUserOf")
private fun MutableState<String>.routerUser() = routerUser(this)
private fun setRouterUser(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setRouterUserOf")
private fun MutableState<String>.setRouterUser(value: String) {
    setRouterUser(this, value)
}

private fun routerPassword(delegate: MutableState<String>) = delegate.value
@JvmName("routerPasswordOf")
private fun MutableState<String>.routerPassword() = routerPassword(this)
private fun setRouterPassword(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setRouterPasswordOf")
private fun MutableState<String>.setRouterPassword(value: String) {
    setRouterPassword(this, value)
}

private fun routerPort(delegate: MutableState<String>) = delegate.value
@JvmName("routerPortOf")
private fun MutableState<String>.routerPort() = routerPort(this)
private fun setRouterPort(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setRouterPortOf")
private fun MutableState<String>.setRouterPort(value: String) {
    setRouterPort(this, value)
}

private fun apPassword(delegate: MutableState<String>) = delegate.value
@JvmName("apPasswordOf")
private fun MutableState<String>.apPassword() = apPassword(this)
private fun setApPassword(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setApPasswordOf")
private fun MutableState<String>.setApPassword(value: String) {
    setApPassword(this, value)
}

private fun apUser(delegate: MutableState<String>) = delegate.value
@JvmName("apUserOf")
private fun MutableState<String>.apUser() = apUser(this)
private fun setApUser(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setApUserOf")
private fun MutableState<String>.setApUser(value: String) {
    setApUser(this, value)
}

private fun manualIp(delegate: MutableState<String>) = delegate.value
@JvmName("manualIpOf")
private fun MutableState<String>.manualIp() = manualIp(this)
/**
 * Internal because AddressMenuContent calls it to fill the manual IP field.
 */
internal fun setManualIp(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setManualIpOf")
private fun MutableState<String>.setManualIp(value: String) {
    setManualIp(this, value)
}

private fun knownAddresses(delegate: MutableState<List<String>>) = delegate.value
@JvmName("knownAddressesOf")
internal fun MutableState<List<String>>.knownAddresses() = knownAddresses(this)
private fun setKnownAddresses(delegate: MutableState<List<String>>, value: List<String>) {
    delegate.value = value
}
@JvmName("setKnownAddressesOf")
private fun MutableState<List<String>>.setKnownAddresses(value: List<String>) {
    setKnownAddresses(this, value)
}

private fun addressMenu(delegate: MutableState<Boolean>) = delegate.value
@JvmName("addressMenuOf")
private fun MutableState<Boolean>.addressMenu() = addressMenu(this)
/**
 * Internal because AddressMenuContent calls it to close the address menu.
 */
internal fun setAddressMenu(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setAddressMenuOf")
private fun MutableState<Boolean>.setAddressMenu(value: Boolean) {
    setAddressMenu(this, value)
}

private fun routerState(delegate: MutableState<Int>) = delegate.value
@JvmName("routerStateOf")
private fun MutableState<Int>.routerState() = routerState(this)
private fun setRouterState(delegate: MutableState<Int>, value: Int) {
    delegate.value = value
}
@JvmName("setRouterStateOf")
private fun MutableState<Int>.setRouterState(value: Int) {
    setRouterState(this, value)
}

private fun routerError(delegate: MutableState<String>) = delegate.value
@JvmName("routerErrorOf")
private fun MutableState<String>.routerError() = routerError(this)
private fun setRouterError(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setRouterErrorOf")
private fun MutableState<String>.setRouterError(value: String) {
    setRouterError(this, value)
}

private fun apState(delegate: MutableState<Int>) = delegate.value
@JvmName("apStateOf")
private fun MutableState<Int>.apState() = apState(this)
private fun setApState(delegate: MutableState<Int>, value: Int) {
    delegate.value = value
}
@JvmName("setApStateOf")
private fun MutableState<Int>.setApState(value: Int) {
    setApState(this, value)
}

private fun apError(delegate: MutableState<String>) = delegate.value
@JvmName("apErrorOf")
private fun MutableState<String>.apError() = apError(this)
private fun setApError(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setApErrorOf")
private fun MutableState<String>.setApError(value: String) {
    setApError(this, value)
}

private fun showLog(delegate: MutableState<Boolean>) = delegate.value
@JvmName("showLogOf")
private fun MutableState<Boolean>.showLog() = showLog(this)
private fun setShowLog(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setShowLogOf")
private fun MutableState<Boolean>.setShowLog(value: Boolean) {
    setShowLog(this, value)
}

private fun number(delegate: MutableState<String>) = delegate.value
@JvmName("numberOf")
internal fun MutableState<String>.number() = number(this)
internal fun setNumber(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setNumberOf")
private fun MutableState<String>.setNumber(value: String) {
    setNumber(this, value)
}

private fun networkNameOverride(delegate: MutableState<String?>) = delegate.value
@JvmName("networkNameOverrideOf")
internal fun MutableState<String?>.networkNameOverride() = networkNameOverride(this)
internal fun setNetworkNameOverride(delegate: MutableState<String?>, value: String?) {
    delegate.value = value
}
@JvmName("setNetworkNameOverrideOf")
private fun MutableState<String?>.setNetworkNameOverride(value: String?) {
    setNetworkNameOverride(this, value)
}

private fun info(delegate: MutableState<RouterInfo?>) = delegate.value
@JvmName("infoOf")
private fun MutableState<RouterInfo?>.info() = info(this)
private fun setInfo(delegate: MutableState<RouterInfo?>, value: RouterInfo?) {
    delegate.value = value
}
@JvmName("setInfoOf")
private fun MutableState<RouterInfo?>.setInfo(value: RouterInfo?) {
    setInfo(this, value)
}

private fun selectedInterface(delegate: MutableState<String>) = delegate.value
@JvmName("selectedInterfaceOf")
private fun MutableState<String>.selectedInterface() = selectedInterface(this)
private fun setSelectedInterface(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setSelectedInterfaceOf")
private fun MutableState<String>.setSelectedInterface(value: String) {
    setSelectedInterface(this, value)
}

private fun interfacesOpen(delegate: MutableState<Boolean>) = delegate.value
@JvmName("interfacesOpenOf")
private fun MutableState<Boolean>.interfacesOpen() = interfacesOpen(this)
private fun setInterfacesOpen(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setInterfacesOpenOf")
private fun MutableState<Boolean>.setInterfacesOpen(value: Boolean) {
    setInterfacesOpen(this, value)
}

private fun busy(delegate: MutableState<Boolean>) = delegate.value
@JvmName("busyOf")
private fun MutableState<Boolean>.busy() = busy(this)
private fun setBusy(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setBusyOf")
private fun MutableState<Boolean>.setBusy(value: Boolean) {
    setBusy(this, value)
}

private fun searchJob(delegate: MutableState<Job?>) = delegate.value
@JvmName("searchJobOf")
private fun MutableState<Job?>.searchJob() = searchJob(this)
private fun setSearchJob(delegate: MutableState<Job?>, value: Job?) {
    delegate.value = value
}
@JvmName("setSearchJobOf")
private fun MutableState<Job?>.setSearchJob(value: Job?) {
    setSearchJob(this, value)
}

private fun searchControl(delegate: MutableState<SearchControl?>) = delegate.value
@JvmName("searchControlOf")
private fun MutableState<SearchControl?>.searchControl() = searchControl(this)
private fun setSearchControl(delegate: MutableState<SearchControl?>, value: SearchControl?) {
    delegate.value = value
}
@JvmName("setSearchControlOf")
private fun MutableState<SearchControl?>.setSearchControl(value: SearchControl?) {
    setSearchControl(this, value)
}

private fun searching(delegate: MutableState<Boolean>) = delegate.value
@JvmName("searchingOf")
private fun MutableState<Boolean>.searching() = searching(this)
private fun setSearching(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setSearchingOf")
private fun MutableState<Boolean>.setSearching(value: Boolean) {
    setSearching(this, value)
}

private fun status(delegate: MutableState<String>) = delegate.value
@JvmName("statusOf")
private fun MutableState<String>.status() = status(this)
private fun setStatus(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setStatusOf")
private fun MutableState<String>.setStatus(value: String) {
    setStatus(this, value)
}

private fun candidate(delegate: MutableState<Candidate?>) = delegate.value
@JvmName("candidateOf")
internal fun MutableState<Candidate?>.candidate() = candidate(this)
/**
 * Internal because AddressMenuContent calls it to clear the candidate.
 */
internal fun setCandidate(delegate: MutableState<Candidate?>, value: Candidate?) {
    delegate.value = value
}
@JvmName("setCandidateOf")
private fun MutableState<Candidate?>.setCandidate(value: Candidate?) {
    setCandidate(this, value)
}

// Restores the pending device saved in preferences when it belongs to the router in the form.
private fun pendingForRouter(
    store: SharedPreferences,
    routerHost: MutableState<String>,
    routerUser: MutableState<String>,
    routerPort: MutableState<String>
): PendingDevice? {
    // No record, or a record made for another host, user or port text, gives null. Matching is
    // exact text, so a record with port "22" does not match a form showing "022".
    val saved = store.getString("pending", null) ?: return null
    val json = JSONObject(saved).takeIf {
        it.optString("routerHost") == routerHost.routerHost() &&
            it.optString("routerUser") == routerUser.routerUser() &&
            it.optString("routerPort") == routerPort.routerPort()
    } ?: return null
    // The record must hold every key the confirm button writes. getString and getInt throw
    // JSONException when one is missing, while optBoolean defaults the flags to false.
    val candidate = Candidate(json.getString("factoryIp"), json.getString("mac"))
    val settings = ApSettings(
        json.getInt("number"),
        json.getString("ip"),
        json.getString("ssid5"),
        json.getString("ssid2"),
        "wifipassword123"
    )
    return PendingDevice(
        candidate,
        settings,
        json.optBoolean("single"),
        json.optBoolean("firmware"),
        json.optBoolean("settingsOnly")
    )
}

private fun pending(delegate: MutableState<PendingDevice?>) = delegate.value
@JvmName("pendingOf")
private fun MutableState<PendingDevice?>.pending() = pending(this)
private fun setPending(delegate: MutableState<PendingDevice?>, value: PendingDevice?) {
    delegate.value = value
}
@JvmName("setPendingOf")
private fun MutableState<PendingDevice?>.setPending(value: PendingDevice?) {
    setPending(this, value)
}

private fun confirm(delegate: MutableState<Boolean>) = delegate.value
@JvmName("confirmOf")
private fun MutableState<Boolean>.confirm() = confirm(this)
internal fun setConfirm(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setConfirmOf")
private fun MutableState<Boolean>.setConfirm(value: Boolean) {
    setConfirm(this, value)
}

private fun settingsOnly(delegate: MutableState<Boolean>) = delegate.value
@JvmName("settingsOnlyOf")
private fun MutableState<Boolean>.settingsOnly() = settingsOnly(this)
internal fun setSettingsOnly(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setSettingsOnlyOf")
private fun MutableState<Boolean>.setSettingsOnly(value: Boolean) {
    setSettingsOnly(this, value)
}

private fun updateSystem(delegate: MutableState<Boolean>) = delegate.value
@JvmName("updateSystemOf")
private fun MutableState<Boolean>.updateSystem() = updateSystem(this)
internal fun setUpdateSystem(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
@JvmName("setUpdateSystemOf")
private fun MutableState<Boolean>.setUpdateSystem(value: Boolean) {
    setUpdateSystem(this, value)
}

private fun log(delegate: MutableState<String>) = delegate.value
@JvmName("logOf")
private fun MutableState<String>.log() = log(this)
private fun setLog(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
@JvmName("setLogOf")
private fun MutableState<String>.setLog(value: String) {
    setLog(this, value)
}

/**
 * Loads a saved profile into the form, or defaults for a new router when profile is null (empty
 * host and password, user "admin", port "22"). It then resets every connection, search and log
 * value so nothing from the previous router remains.
 */
internal fun fillProfile(
    profileId: MutableState<String?>,
    profileName: MutableState<String>,
    networkNameOverride: MutableState<String?>,
    routerHost: MutableState<String>,
    routerUser: MutableState<String>,
    routerPassword: MutableState<String>,
    routerPort: MutableState<String>,
    store: SharedPreferences,
    pending: MutableState<PendingDevice?>,
    info: MutableState<RouterInfo?>,
    candidate: MutableState<Candidate?>,
    selectedInterface: MutableState<String>,
    knownAddresses: MutableState<List<String>>,
    manualIp: MutableState<String>,
    apPassword: MutableState<String>,
    addressMenu: MutableState<Boolean>,
    interfacesOpen: MutableState<Boolean>,
    routerState: MutableState<Int>,
    routerError: MutableState<String>,
    apState: MutableState<Int>,
    apError: MutableState<String>,
    log: MutableState<String>,
    status: MutableState<String>,
    profile: RouterProfile?
) {
    profileId.setProfileId(profile?.id)
    profileName.setProfileName(profile?.name.orEmpty())
    networkNameOverride.setNetworkNameOverride(null)
    routerHost.setRouterHost(profile?.host.orEmpty())
    routerUser.setRouterUser(profile?.username ?: "admin")
    routerPassword.setRouterPassword(profile?.password.orEmpty())
    routerPort.setRouterPort(profile?.port?.toString() ?: "22")
    // Must follow the router field writes above, since pendingForRouter reads those states to find
    // a job for this router.
    pending.setPending(pendingForRouter(store, routerHost, routerUser, routerPort))
    info.setInfo(null)
    candidate.setCandidate(null)
    selectedInterface.setSelectedInterface("")
    knownAddresses.setKnownAddresses(emptyList())
    manualIp.setManualIp("")
    apPassword.setApPassword("")
    addressMenu.setAddressMenu(false)
    interfacesOpen.setInterfacesOpen(false)
    routerState.setRouterState(0)
    routerError.setRouterError("")
    apState.setApState(0)
    apError.setApError("")
    log.setLog("")
    status.setStatus(
        if (profile == null) {
            "أدخل بيانات الميكروتك الجديد."
        } else {
            "تم تحميل بيانات ${profile.name}. اضغط اتصال."
        }
    )
}

private fun permissionRevision(delegate: State<Int>) = delegate.value
@JvmName("permissionRevisionOf")
private fun State<Int>.permissionRevision() = permissionRevision(this)


// Probes each candidate address over SSH and falls back to the web page for a model hint.
internal suspend fun discover(
    existingConfig: Boolean,
    manualIpRaw: MutableState<String>,
    login: RouterLogin,
    apPasswordField: MutableState<String>,
    apUser: MutableState<String>,
    processed: MutableState<Set<String>>,
    existing: Boolean = existingConfig,
    cancellation: SearchControl? = null
): Candidate = withContext(Dispatchers.IO) {
    // Collects one "ip: message" line per failed address. If no address succeeds, these lines
    // become the thrown error, one per line.
    val attempts = mutableListOf<String>()
    // An existing-device search probes only the manual address. require throws
    // IllegalArgumentException for an invalid one before any connection is made.
    val targets = if (existing) {
        require(validIp(manualIpRaw.value)) { "أدخل IP الأكسس الحالي بشكل صحيح" }
        listOf(manualIpRaw.value)
    } else {
        factoryAddresses
    }
    for (ip in targets) {
        // Cancellation through either the coroutine or the SearchControl is checked before each
        // address.
        ensureActive()
        cancellation?.checkActive()
        val result = runCatching {
            // through forwards a local port to ip via the router and passes that port to the
            // block.
            MikrotikClient.through(login, ip, control = cancellation) { localPort ->
                val password = if (existing) apPasswordField.value else ""
                val first = SshProbe.inspectDevice(
                    "127.0.0.1", apUser.value, password, localPort, cancellation
                )
                // إعادة الفحص تؤكد أن العنوان ما يزال يشير إلى الجهاز نفسه.
                val second = SshProbe.inspectDevice(
                    "127.0.0.1", apUser.value, password, localPort, cancellation
                )
                // A mismatch throws IllegalStateException, which runCatching turns into a failure
                // for this address.
                check(first == second) { "تغيرت الهوية أثناء الفحص؛ يوجد تعارض عناوين" }
                // A device whose MAC was already processed fails during a factory-address scan. It
                // counts as an error here, so the loop moves on to the next address. A search of one
                // existing address skips this check.
                check(existing || first.mac !in processed.value) {
                    "هذا الجهاز مسجل مسبقاً؛ استخدم إعادة البرمجة"
                }
                // Keeps the probed address together with the MAC, model and support flag from the
                // first probe.
                Candidate(ip, first.mac, first.model, first.supported)
            }
        }
        // Re-checked because runCatching above also swallows cancellation.
        ensureActive()
        cancellation?.checkActive()
        // The first address that passes both probes ends the scan.
        if (result.isSuccess) return@withContext result.getOrThrow()
        // After any SSH failure, including the already-processed check, the address's web page is
        // tried. A hint there returns an unsupported candidate with an empty MAC and stops the
        // scan, so later addresses are not probed.
        val webHint = runCatching {
            DeviceHint.readWeb(login, ip, cancellation)
        }.getOrNull()
        ensureActive()
        cancellation?.checkActive()
        if (webHint != null) {
            return@withContext Candidate(ip, mac = "", brand = webHint, supported = false)
        }
        // Reached only when both SSH and the web page failed for this address.
        attempts += "$ip: ${result.exceptionOrNull()?.message}"
    }
    // Throws IllegalStateException. For a factory scan the message has up to four lines, one per
    // address.
    error(attempts.joinToString("\n"))
}

// Verifies the pending device through the router, records it as completed and then searches for the next device.
internal suspend fun verifyPending(
    preferences: SharedPreferences,
    pending: MutableState<PendingDevice?>,
    status: MutableState<String>,
    login: RouterLogin,
    context: Context,
    completed: MutableState<Set<String>>,
    candidate: MutableState<Candidate?>,
    manualIp: MutableState<String>,
    number: MutableState<String>,
    reprogram: Boolean,
    apPassword: MutableState<String>,
    apUser: MutableState<String>,
    log: MutableState<String>
) {
    // With no pending job this does nothing, and status is untouched.
    val job = pending.value ?: return
    status.value = "جارٍ التحقق من هوية الجهاز وعنوانه الجديد وأسماء البث..."
    val outcome = withContext(Dispatchers.IO) { runCatching {
        // Connects through the router to the job's new address rather than the factory one, so
        // success also shows the new address is reachable.
        MikrotikClient.through(login, job.settings.ip) { port ->
            Unit.apply {
                // The probe receives the expected settings and MAC, the firmware flag, and true
                // unless the job was settings-only.
                val result = SshProbe.verify(
                    job.settings, job.settings.password, "127.0.0.1", port,
                    job.device.mac, job.firmware,
                    !job.settingsOnly
                )
                // Any result other than Connected becomes an exception carrying its message, so it
                // lands in onFailure.
                if (result !is ProbeResult.Connected) {
                    throw IllegalStateException((result as ProbeResult.Failed).message)
                }
                // The licence store records the MAC only after the probe succeeded.
                LicenseStore.get(context).verified(job.device.mac)
            }
        }
    } }
    // On failure the pending job and its stored record stay in place, so the retry button can
    // verify again.
    outcome.onFailure {
        status.value = "لم يتأكد النجاح؛ توقف التسلسل ولم يُحتسب الجهاز. افحص مسار العنوان الجديد ثم أعد التحقق."
        log.value = it.message.orEmpty()
        return
    }
    // Adding the MAC and removing "pending" share one commit, so both changes land together or not
    // at all.
    val updated = completed.value + job.device.mac
    if (!preferences.edit().putStringSet("macs", updated).remove("pending").commit()) {
        // If the commit fails, the in-memory state is left as it was and the job stays retryable.
        status.value = "نجح التحقق لكن تعذر حفظ السجل؛ أعد التحقق قبل الانتقال."
        return
    }
    // Memory is updated only after the disk write succeeded.
    completed.value = updated
    pending.value = null
    candidate.value = null
    // A reprogram job stops here and puts the new address in the manual IP field for the next
    // existing-device search.
    if (job.single) {
        manualIp.value = job.settings.ip
        status.value = "تمت إعادة البرمجة والتحقق بنجاح."
        return
    }
    // ApNumbering.next gives the following number or null. With null, the field keeps the verified
    // number, the status is replaced below, and the scan is skipped.
    val following = ApNumbering.next(job.settings.number)
    number.value = (following ?: job.settings.number).toString()
    status.value = "تم التحقق من الأكسس ${job.settings.number}. جارٍ البحث عن جهاز مختلف..."
    if (following == null) {
        status.value = "تم التحقق من الجهاز. انتهى نطاق الأرقام عند 2599؛ اختر رقماً جديداً قبل المتابعة."
        return
    }
    // Looks for the next device. completed now contains the just-verified MAC, so a factory scan
    // rejects that device over SSH. existing defaults to reprogram, and no SearchControl is
    // passed, so only coroutine cancellation stops this scan.
    runCatching { discover(reprogram, manualIp, login, apPassword, apUser, completed) }
        .onSuccess {
        // The found device becomes the candidate; programming it still needs a new confirmation.
        candidate.value = it
        status.value = "تم العثور على الجهاز التالي. راجع رقمه ثم اضغط برمجة الجهاز."
    }.onFailure {
        // The verified job stays counted even when no further device is found; only the search
        // failed.
        status.value = "نجحت البرمجة والتحقق. لم يُكتشف جهاز جديد؛ اضغط البحث للمحاولة مجدداً."
        log.value = it.message.orEmpty()
    }
}
