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
import kotlinx.coroutines.Job

/**
 * Connection panel with two modes. Reprogram mode targets an already-programmed access point by IP
 * with its current password, and the other mode searches automatically. All fields write through
 * to hoisted MutableState objects, so changes here are visible to every other holder of the same
 * state.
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
        // The badge marks the device as supported only while it is also connected.
        DeviceBadge(detectedDevice?.model, detectedDevice?.supported == true && connected)
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(8.dp),
            Alignment.Top,
        ) {
            // Only these keys rebuild the lambda. The other states are passed as MutableState
            // objects and read at call time, so they need no keys.
            val freshAccess = remember(onReprogram, hostState, usernameState, scope, context) {
                {
                    // Leave reprogram mode first, then always force a fresh search, whichever mode
                    // was active.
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
            ModeCard(
                "⌕",
                "أكسس جديد",
                "بحث تلقائي",
                !reprogram,
                !busy,
                freshAccess,
            )
            // The reprogram card appears only when the license allows "reprogram". Otherwise only
            // the fresh-access card is shown.
            if (LicenseStore.get(context).allowed("reprogram")) {
                val reprogramAccess = remember(onReprogram) {
                    {
                        // Entering reprogram mode drops any previous connection and MAC, so the
                        // earlier device is not treated as connected.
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
        if (reprogram) {
            Field(
                "عنوان IP للأكسس المبرمج",
                host,
                remember(hostState) {
                    { value: String ->
                        host = value
                        // Any edit to host, username or password marks the panel disconnected, so
                        // a new connect is needed before it counts.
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
        Button(
            remember(hostState, usernameState, scope, context, reprogram) {
                {
                    // A fresh search is forced only outside reprogram mode. The key on reprogram
                    // keeps the captured flag in step with the current mode.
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
        // The status turns green only while connected, and is muted otherwise.
        Text(
            status,
            fontSize = 13.sp,
            color = if (connected) Color(0xFF008550) else Muted,
        )
        // The cancel button exists only while a search is running.
        if (searching) {
            OutlinedButton(
                remember {
                    {
                        // Read the control into a local before clearing the field, so the state
                        // never exposes a control that is being cancelled, while it can still be
                        // cancelled afterwards.
                        val control = searchControl
                        searchControl = null
                        // The coroutine job is cancelled and cleared before the control, then
                        // every flag is reset. Resetting busy re-enables the mode cards, fields
                        // and connect button.
                        searchJob?.cancel()
                        searchJob = null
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
        // The details button is offered only when there is detail text to show.
        if (details.isNotEmpty()) {
            TextButton(remember { { showDetails = true } }) { Text("تفاصيل") }
        }
    }
}
