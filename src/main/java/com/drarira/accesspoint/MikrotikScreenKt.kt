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
import androidx.compose.material3.AlertDialog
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

@Composable
fun MikrotikScreen(reprogram: Boolean, onReprogram: (Boolean) -> Unit, onWorking: (Boolean) -> Unit) {
    val permissionRevision by LicenseSyncState.revision.collectAsState()
    // Read so the screen recomposes whenever the licence revision changes.
    permissionRevision
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { context.getSharedPreferences("verified_devices", Context.MODE_PRIVATE) }
    val saved = remember { store.getString("pending", null)?.let(::JSONObject) }
    val profileStore = remember { RouterProfiles(context) }
    // A failed load falls back to an empty book, and the message below tells the user the saved
    // data was left untouched.
    val initialBook = remember {
        runCatching { profileStore.load() }
    }
    var profileBook by remember { mutableStateOf(initialBook.getOrNull() ?: RouterProfileBook()) }
    // The selected profile wins; otherwise the profile whose host matches the saved pending job is
    // used.
    val initialProfile = remember {
        profileBook.profiles.firstOrNull { it.id == profileBook.selected }
            ?: profileBook.profiles.firstOrNull { it.host == saved?.optString("routerHost") }
    }
    var profileId by remember { mutableStateOf(initialProfile?.id) }; var profileName by remember { mutableStateOf(initialProfile?.name.orEmpty()) }
    var profileMessage by remember {
        mutableStateOf(
            if (initialBook.isFailure) "تعذر فتح بيانات الميكروتكات المحفوظة. لم يتم حذفها أو استبدالها." else ""
        )
    }
    var deletingProfile by remember { mutableStateOf<RouterProfile?>(null) }
    var completed by remember {
        // The set is copied because the instance returned by SharedPreferences must not be
        // modified.
        mutableStateOf(store.getStringSet("macs", emptySet())!!.toSet())
    }
    var routerHost by remember { mutableStateOf(initialProfile?.host ?: saved?.optString("routerHost").orEmpty()) }; var routerUser by remember { mutableStateOf(initialProfile?.username ?: saved?.optString("routerUser") ?: "admin") }
    // The AP login password is sent only in reprogram mode; otherwise an empty password is used.
    var routerPassword by remember { mutableStateOf(initialProfile?.password.orEmpty()) }; var routerPort by remember { mutableStateOf(initialProfile?.port?.toString() ?: saved?.optString("routerPort") ?: "22") }; var apPassword by remember { mutableStateOf("") }; val apLoginPassword = if (reprogram) apPassword else ""; var apUser by rememberSaveable { mutableStateOf("root") }
    var manualIp by rememberSaveable { mutableStateOf("") }
    var knownAddresses by remember { mutableStateOf(emptyList<String>()) }
    var addressMenu by remember { mutableStateOf(false) }
    var routerState by remember { mutableStateOf(0) }
    var routerError by remember { mutableStateOf("") }
    var apState by remember { mutableStateOf(0) }
    var apError by remember { mutableStateOf("") }
    var showLog by remember { mutableStateOf(false) }
    var number by rememberSaveable { mutableStateOf("601") }
    var networkNameOverride by remember { mutableStateOf<String?>(null) }
    // Precedence is the override, then the licence profile's network name, then the router profile
    // name, then the default name.
    val networkName = networkNameOverride ?: LicenseStore.get(context).profile().optString("networkName").ifBlank {
        profileName.trim().ifBlank { "الركن" }
    }
    var info by remember { mutableStateOf<RouterInfo?>(null) }
    var selectedInterface by rememberSaveable { mutableStateOf("") }
    var interfacesOpen by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    var searchControl by remember { mutableStateOf<SearchControl?>(null) }
    var searching by remember { mutableStateOf(false) }
    // Any search still running is stopped when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { disposeSearch(searchControl, searchJob) } }
    // The parent is told whenever `busy` changes.
    LaunchedEffect(busy) { onWorking(busy) }
    var status by remember { mutableStateOf("أدخل بيانات الميكروتك ثم افحص الاتصال.") }
    var candidate by remember { mutableStateOf<Candidate?>(null) }
    // A saved job is restored only when its host, user and port match the restored router fields
    // exactly; otherwise it waits until that router is entered again.
    var pending by remember {
        mutableStateOf(
            saved?.takeIf {
                it.optString("routerHost") == routerHost &&
                it.optString("routerUser") == routerUser &&
                it.optString("routerPort") == routerPort
            }?.let {
                val candidate = Candidate(it.getString("factoryIp"), it.getString("mac"))
                // The Wi-Fi password is not part of the stored record, so the restored settings
                // reuse the same fixed password that `settings` uses.
                val settings = ApSettings(it.getInt("number"), it.getString("ip"), it.getString("ssid5"), it.getString("ssid2"), "wifipassword123")
                PendingDevice(candidate, settings, it.optBoolean("single"), it.optBoolean("firmware"), it.optBoolean("settingsOnly"))
            }
        )
    }
    var confirm by remember { mutableStateOf(false) }
    var settingsOnly by remember { mutableStateOf(false) }; var updateSystem by remember { mutableStateOf(false) }; var log by remember { mutableStateOf("") }
    // A port that does not parse becomes 0.
    val login = RouterLogin(routerHost, routerUser, routerPassword, routerPort.toIntOrNull() ?: 0)
    // Text that is not a number gives AP number 0, and the IP is derived from that.
    val apNumber = number.toIntOrNull() ?: 0
    val apIp = ApNumbering.ip(apNumber)
    // Both SSIDs embed the network name and the raw number text, for example "601" gives "...
    // (601)⚡".
    val settings = ApSettings(apNumber, apIp, " (A) (" + networkName + ") (" + number + ")⚡", " (B) (" + networkName + ") (" + number + ")⚡", "wifipassword123")
    // Inputs stay locked while work runs or while a job awaits verification.
    val locked = busy || pending != null
    // Changing the router identity drops everything learned from the previous router and reloads
    // any pending job saved for the new one.
    LaunchedEffect(routerHost, routerUser, routerPort) { info = null; routerState = 0; routerError = ""; candidate = null; selectedInterface = ""; knownAddresses = emptyList(); pending = pendingForRouter(store, routerHost, routerUser, routerPort) }
    // A candidate that belongs to a pending job is kept, so an unfinished job still has its
    // device.
    LaunchedEffect(reprogram, manualIp) { if (pending == null) { candidate = null } }
    // Any change to credentials, target address, interface or mode invalidates the last AP check
    // and the chosen candidate.
    LaunchedEffect(apUser, apPassword, manualIp, routerHost, routerUser, routerPassword, routerPort, selectedInterface, reprogram) { apState = 0; apError = ""; candidate = null }
    Scaffold(
        modifier = Modifier.fillMaxSize().imePadding(),
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                BottomBarContent(store, profileStore, scope)
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0)
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Green when router info is loaded, red when `routerState` is -1, neutral otherwise.
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(if (info != null) 0xFFE1F5E8 else if (routerState == -1) 0xFFFFE5E5 else 0xFFE5EDF4)) {
                RouterStatus(info, routerState, profileName, routerHost, routerPort, routerError)
            }
            Panel {
                RouterPanel(locked, scope, login, profileStore)
            }
            Panel {
                PanelContent(context, scope, login, reprogram, onReprogram)
            }
            Panel {
                NumberingPanel(context, locked, networkName, apNumber, settings)
            }
            Panel {
                ProgressPanel(context, scope, login, store, reprogram)
            }
        }
    }

    deletingProfile?.let { profile ->
        AlertDialog(
            onDismissRequest = { deletingProfile = null },
            title = { Text("حذف " + profile.name + "؟") },
            text = { Text("ستُحذف بيانات الدخول المحفوظة لهذا الميكروتك.") },
            confirmButton = { TextButton(onClick = {
                deletingProfile = null
                busy = true
                scope.launch { deleteRouterProfile(profileStore, profile) }
                }) { Text("حذف الميكروتك") } },
            dismissButton = { TextButton(onClick = { deletingProfile = null }) { Text("إلغاء") } }
        )
    }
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
            confirm = false
            // Only one programming job may wait for verification at a time.
            if (store.getString("pending", null) != null) {
                status = "توجد عملية سابقة بانتظار التحقق. اختر راوترها من المحفوظات وأكمل التحقق قبل بدء برمجة جديدة."
                return@onClick
            }
            // With no candidate the dialog just closes without a status message, and nothing has
            // been stored yet.
            val device = candidate ?: return@onClick
            val job = PendingDevice(device, settings, reprogram, updateSystem, settingsOnly)
            val record = JSONObject()
                .put("routerHost", routerHost)
                .put("routerUser", routerUser)
                .put("routerPort", routerPort)
                .put("factoryIp", device.ip).put("mac", device.mac)
                .put("number", settings.number).put("ip", settings.ip)
                .put("ssid5", settings.ssid5).put("ssid2", settings.ssid2)
                .put("single", job.single).put("firmware", job.firmware)
                .put("settingsOnly", job.settingsOnly)
            // The job record is written with commit() before any work starts, so a crash
            // mid-programming still leaves a pending entry to verify on the next launch; if the
            // write fails, programming is refused.
            if (!store.edit().putString("pending", record.toString()).commit()) {
                status = "تعذر حفظ حالة العملية؛ لم تبدأ البرمجة."
                return@onClick
            }
            pending = job
            busy = true
            status = "جار\u064d التحقق من الهوية وحفظ نسخة احتياطية وتطبيق الإعدادات..."
            // `login`, `apLoginPassword` and `job` are captured as they stand at the click; later
            // field edits do not reach the running job.
            scope.launch { provisionDevice(context, login, device, apLoginPassword, job) }
        }) { Text("تأكيد") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("إلغاء") } }
    )

}
