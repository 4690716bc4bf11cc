/*
 * Drives the access-point connection step and the numbering step of the provisioning screen,
 * keeping all their state in MutableState holders owned by the caller. PanelContent renders the
 * connect panel and routes its mode cards and main button into connectAccess, which probes each
 * candidate address on the IO dispatcher and writes the outcome back into those same holders. A
 * search owns the holders only while its SearchControl is the one stored in searchControlState, so
 * both the cancel button and a newer attempt can take ownership without the older attempt later
 * clearing their flags. NumberingPanel shows the new settings and sets the flags that open the
 * confirmation step.
 */
package com.drarira.accesspoint

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.MaterialTheme

/**
 * Holds only references to the caller's state holders, so every write made through the delegates
 * below, or by connectAccess, is seen by the caller and triggers recomposition.
 */
class PanelContent(
    private val reprogram: Boolean,
    private val hostState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val detectedDeviceState: MutableState<SshProbe.Device?>,
    private val connectedState: MutableState<Boolean>,
    private val onReprogram: (Boolean) -> Unit,
    private val busyState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val deviceMacState: MutableState<String?>,
    private val passwordState: MutableState<String>,
    private val searchControlState: MutableState<SearchControl?>,
    private val searchingState: MutableState<Boolean>,
    private val tpConnectedPasswordState: MutableState<String>,
    private val detailsState: MutableState<String>,
    private val searchJobState: MutableState<Job?>,
    private val showDetailsState: MutableState<Boolean>,
) {
    // Read/write views over the shared screen state.
    private var host by hostState
    private var username by usernameState
    /**
     * Read-only here because only connectAccess sets the detected device.
     */
    private val detectedDevice by detectedDeviceState
    private var connected by connectedState
    private var busy by busyState
    private var status by statusState
    private var deviceMac by deviceMacState
    private var password by passwordState
    private var searchControl by searchControlState
    private var searching by searchingState
    private val details by detailsState
    private var searchJob by searchJobState
    private var showDetails by showDetailsState

    @Composable
    operator fun invoke(panel: ColumnScope) {
        Text(
            if (reprogram) "الاتصال بالأكسس المبرمج" else "الاتصال بالأكسس",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // The badge is marked only when the device is supported and the last attempt connected; a
        // supported device from an older connection shows no mark once an edit clears connected.
        DeviceBadge(detectedDevice?.model, detectedDevice?.supported == true && connected)
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(8.dp),
            Alignment.Top,
        ) {
            // Switches to fresh-search mode before connecting, so the search goes through the
            // factory address list with an empty password whatever the current mode was.
            val freshAccess = remember(onReprogram, hostState, usernameState, scope, context) {
                {
                    onReprogram(false)
                    connectAccess(
                        forceFreshSearch = true,
                        hostState = hostState,
                        usernameState = usernameState,
                        scope = scope,
                        context = context,
                        busyState = busyState,
                        statusState = statusState,
                        connectedState = connectedState,
                        deviceMacState = deviceMacState,
                        detectedDeviceState = detectedDeviceState,
                        passwordState = passwordState,
                        searchControlState = searchControlState,
                        searchingState = searchingState,
                        tpConnectedPasswordState = tpConnectedPasswordState,
                        detailsState = detailsState,
                        searchJobState = searchJobState,
                    )
                }
            }
            // The card is selected in fresh mode and can be tapped only while no attempt is busy.
            ModeCard(
                "⌕",
                "أكسس جديد",
                "بحث تلقائي",
                !reprogram,
                !busy,
                freshAccess,
            )
            // The reprogram card is built only when the license allows "reprogram"; without it the
            // panel can only search factory addresses.
            if (LicenseStore.get(context).allowed("reprogram")) {
                // Entering reprogram mode drops the old connection and MAC, so nothing from a
                // factory search carries over until the typed host connects.
                val reprogramAccess = remember(onReprogram) {
                    {
                        onReprogram(true)
                        connected = false
                        deviceMac = null
                        status = "أدخل IP الأكسس وبيانات دخوله."
                    }
                }
                ModeCard(
                    "↻",
                    "إعادة برمجة",
                    "أكسس مبرمج مسبقًا",
                    reprogram,
                    !busy,
                    reprogramAccess,
                )
            }
        }
        // The host field is needed only in reprogram mode; in fresh mode connectAccess fills
        // hostState with whichever factory address answered.
        if (reprogram) {
            Field(
                "عنوان IP للأكسس المبرمج",
                host,
                remember(hostState) {
                    { value: String ->
                        host = value
                        // Any edit makes the current connection stale, so connected is cleared
                        // until the next attempt succeeds.
                        connected = false
                    }
                },
                false,
                !busy,
            )
        }
        Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
            Box(Modifier.weight(1f), Alignment.TopStart) {
                Field(
                    "اسم المستخدم",
                    username,
                    remember(usernameState) {
                        { value: String ->
                            username = value
                            connected = false
                        }
                    },
                    false,
                    !busy,
                )
            }
            // The password field appears only in reprogram mode, because a fresh search always
            // logs in with an empty SSH password.
            if (reprogram) {
                Box(Modifier.weight(1f), Alignment.TopStart) {
                    Field(
                        "كلمة المرور الحالية",
                        password,
                        remember {
                            { value: String ->
                                password = value
                                connected = false
                            }
                        },
                        true,
                        !busy,
                    )
                }
            }
        }
        // The lambda is keyed on reprogram, so after a mode switch it is rebuilt and passes
        // forceFreshSearch as the opposite of the current mode.
        Button(
            remember(hostState, usernameState, scope, context, reprogram) {
                {
                    connectAccess(
                        forceFreshSearch = !reprogram,
                        hostState = hostState,
                        usernameState = usernameState,
                        scope = scope,
                        context = context,
                        busyState = busyState,
                        statusState = statusState,
                        connectedState = connectedState,
                        deviceMacState = deviceMacState,
                        detectedDeviceState = detectedDeviceState,
                        passwordState = passwordState,
                        searchControlState = searchControlState,
                        searchingState = searchingState,
                        tpConnectedPasswordState = tpConnectedPasswordState,
                        detailsState = detailsState,
                        searchJobState = searchJobState,
                    )
                }
            },
            Modifier.fillMaxWidth(),
            !busy,
            shape = RoundedCornerShape(10.dp),
        ) { AccessPointButtonLabel(reprogram, busyState) }
        // Green when connected, otherwise the Muted color.
        Text(
            status,
            fontSize = 13.sp,
            color = if (connected) Color(0xFF008550) else Muted,
        )
        // Shown only while an attempt holds the search flag.
        if (searching) {
            OutlinedButton(
                remember {
                    {
                        val control = searchControl
                        // The stored control is cleared before anything is cancelled, so the
                        // attempt's finally block sees it no longer owns the control and skips its
                        // own cleanup; this handler resets the flags itself.
                        searchControl = null
                        searchJob?.cancel()
                        searchJob = null
                        // Cancelling the control, as well as the job, stops probes that check the
                        // control rather than coroutine cancellation.
                        control?.cancel()
                        searching = false
                        busy = false
                        connected = false
                        deviceMac = null
                        status = "تم إلغاء البحث."
                    }
                },
                Modifier.fillMaxWidth(),
            ) { Text("إلغاء البحث") }
        }
        // connectAccess fills details after every attempt that finishes, with the failure list or
        // a summary of the found device.
        if (details.isNotEmpty()) {
            TextButton(remember { { showDetails = true } }) { Text("تفاصيل") }
        }
    }
}

/** The board name that connectAccess gives a TP-Link TL-WA801N, which answers over HTTP instead of SSH. */
internal const val TP_LINK_BOARD = "TL-WA801N"

/**
 * Reaches the access point the phone is connected to: a fresh search tries each factory address
 * (a K2P over SSH with no password, else a TP-Link whose first login sets the admin password),
 * reprogram mode tries the typed host with the typed password. Shaped like `search`: one
 * SearchControl and job per attempt, and only the attempt that still owns the control clears the
 * shared flags.
 */
internal fun connectAccess(
    forceFreshSearch: Boolean,
    hostState: MutableState<String>,
    usernameState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    busyState: MutableState<Boolean>,
    statusState: MutableState<String>,
    connectedState: MutableState<Boolean>,
    deviceMacState: MutableState<String?>,
    detectedDeviceState: MutableState<SshProbe.Device?>,
    passwordState: MutableState<String>,
    searchControlState: MutableState<SearchControl?>,
    searchingState: MutableState<Boolean>,
    tpConnectedPasswordState: MutableState<String>,
    detailsState: MutableState<String>,
    searchJobState: MutableState<Job?>,
) {
    // Clears the previous result first, so a stale device or MAC never shows next to the new
    // status.
    busyState.value = true; connectedState.value = false; deviceMacState.value = null; detectedDeviceState.value = null
    statusState.value = if (forceFreshSearch) "جارٍ البحث عن الأكسس على العناوين الافتراضية..." else "جارٍ الاتصال بالأكسس..."
    // The setting accesspoint.factoryAddresses, when set, stands in for the factory list.
    val targets = if (!forceFreshSearch) listOf(hostState.value.trim())
        else System.getProperty("accesspoint.factoryAddresses")?.split(',')?.map(String::trim) ?: factoryAddresses
    val password = if (forceFreshSearch) "" else passwordState.value
    val username = usernameState.value
    // Storing a new control takes over the shared flags; an older attempt still running will find
    // a different control in the state and leave them alone.
    val control = SearchControl(); searchControlState.value = control; searchingState.value = true
    searchJobState.value = scope.launch {
        try {
            val attempts = mutableListOf<String>()
            // Returns a triple of address, device and HTTP password for the first target that
            // answers, or null when none does, including when targets is empty.
            val found = withContext(Dispatchers.IO) {
                for (ip in targets) {
                    // Checked before each address so that a cancelled job or control stops the
                    // loop between probes.
                    ensureActive(); control.checkActive()
                    // runCatching also catches CancellationException, so it is the checks after
                    // each probe that actually end a cancelled attempt.
                    val k2p = runCatching { SshProbe.inspectDevice(ip, username, password, 22, control) }
                    control.checkActive()
                    // An SSH answer wins and carries an empty HTTP password, since no HTTP login
                    // took place.
                    k2p.getOrNull()?.let { return@withContext Triple(ip, it, "") }
                    // A fresh search logs in with the fixed initial password and initialize set;
                    // reprogram mode reuses the typed password.
                    val tpPassword = if (forceFreshSearch) "change-me-admin" else password
                    val tpLink = runCatching {
                        TpLinkClient(ip, context = context).run { login(tpPassword, initialize = forceFreshSearch); identity() }
                    }
                    ensureActive(); control.checkActive()
                    // identity() yields the MAC, and the HTTP device is always marked supported.
                    tpLink.getOrNull()?.let { mac ->
                        return@withContext Triple(ip, SshProbe.Device("TP-Link TL-WA801N V6", TP_LINK_BOARD, mac, true), tpPassword)
                    }
                    // Recorded only when both probes fail, as "ip: SSH <message> · HTTP
                    // <message>"; an exception without a message prints as null.
                    attempts += "$ip: SSH ${k2p.exceptionOrNull()?.message} · HTTP ${tpLink.exceptionOrNull()?.message}"
                }
                null
            }
            // Checked again after the IO work, so an attempt cancelled meanwhile writes no result
            // over newer state.
            ensureActive(); control.checkActive()
            if (found == null) {
                statusState.value = "تعذر الاتصال بالأكسس؛ راجع التفاصيل."
                detailsState.value = attempts.joinToString("\n")
            } else {
                val (ip, device, tpPassword) = found
                // Writing the answering address back makes a later reprogram-mode attempt target
                // the same device.
                hostState.value = ip
                detectedDeviceState.value = device
                // A blank MAC is stored as null, the same as no MAC.
                deviceMacState.value = device.mac.ifBlank { null }
                tpConnectedPasswordState.value = tpPassword
                // An unsupported device is still recorded but does not count as connected.
                connectedState.value = device.supported
                statusState.value = if (device.supported) "تم الاتصال بـ ${device.model}." else "الجهاز ${device.model} غير مدعوم للبرمجة."
                detailsState.value = "${device.model} · ${device.board} · ${device.mac} · $ip"
            }
        } finally {
            // The control is cancelled on every exit path; the flags are reset only when this
            // attempt's control is still the stored one, compared by identity.
            control.cancel()
            if (searchControlState.value === control) {
                searchControlState.value = null
                searchJobState.value = null
                searchingState.value = false
                busyState.value = false
            }
        }
    }
}

/**
 * Shows the new numbering settings as editable fields and preview lines, then sets the
 * settingsOnly, updateSystem and confirm flags that the caller acts on.
 */
internal class NumberingPanel(
    private val number: MutableState<String>,
    private val locked: Boolean,
    private val networkName: String?,
    private val apNumber: Int,
    private val settings: ApSettings,
    private val context: Context,
    private val networkNameOverride: MutableState<String?>,
    private val candidate: MutableState<Candidate?>,
    private val settingsOnly: MutableState<Boolean>,
    private val updateSystem: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    operator fun ColumnScope.invoke() {
        Text("الإعدادات الجديدة", fontWeight = FontWeight.Bold)
        // Editing is disabled while locked; writes go through setNumber.
        Field("رقم الأكسس التالي", number.number(), remember(number) {
                { value -> setNumber(number, value) }
            }, enabled = !locked)
        // The field shows the networkName argument, while edits go only into the override holder.
        Field(
            "اسم الشبكة في بث الأكسس",
            networkName!!,
            remember { { value -> setNetworkNameOverride(networkNameOverride, value) } },
            enabled = !locked,
        )
        // The reset button appears only while an override is set and sets it back to null.
        if (networkNameOverride.networkNameOverride() != null) TextButton(remember { { setNetworkNameOverride(networkNameOverride, null) } }, enabled = !locked) { Text("استخدام اسم الشبكة المعلوم") }
        // The new address is shown only when ApNumbering.valid(apNumber); otherwise a dash stands in.
        PreviewLine("عنوان الإدارة الجديد", if (ApNumbering.valid(apNumber)) settings.ip else "—")
        // The VLAN preview shows the same text as the number field.
        PreviewLine("VLAN على الأكسس", number.number())
        PreviewLine("بث 5 GHz", settings.ssid5)
        PreviewLine("بث 2.4 GHz", settings.ssid2)
        settings.error()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val selected = candidate.candidate()
        // Actions need an unlocked panel, a selected candidate marked supported and settings
        // without an error.
        val canUse = !locked && selected != null && selected.supported && settings.error() == null
        val fullAllowed = LicenseStore.get(context).allowed("firmware")
        ProvisionActions(
            canUse,
            fullAllowed,
            remember { { setSettingsOnly(settingsOnly, false); setUpdateSystem(updateSystem, false); setConfirm(confirm, true) } },
            remember { { setSettingsOnly(settingsOnly, false); setUpdateSystem(updateSystem, true); setConfirm(confirm, true) } },
        )
        // Gated by its own license key; it uses the same canUse as the other actions and is the
        // only path that sets settingsOnly true.
        if (LicenseStore.get(context).allowed("settings_only")) {
            OutlinedButton(remember { { setSettingsOnly(settingsOnly, true); setUpdateSystem(updateSystem, false); setConfirm(confirm, true) } }, Modifier.fillMaxWidth(), enabled = canUse) { Text("مطابقة إعدادات الأكسس فقط") }
        }
    }
}
