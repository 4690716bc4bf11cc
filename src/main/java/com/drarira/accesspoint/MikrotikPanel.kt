/*
 * Draws the access-point setup section inside the caller's Column. It shows a tinted status box, a
 * device badge, mode cards, credential fields, precondition hints, a start button, a stop button
 * while a search runs, and a notice for unsupported devices. All state lives in MutableState
 * holders owned by the caller, and search receives the same holders, so its results appear here on
 * recomposition. Editing an address or credential clears candidate so a previously detected device
 * is not reused. Stopping cancels both searchJob and searchControl, then resets what search fills
 * in.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * An extension on ColumnScope, so every child stacks in the caller's column; locked disables every
 * input and the start button, but not the stop button.
 */
@Composable
internal fun ColumnScope.MikrotikPanel(
    reprogram: Boolean,
    manualIp: MutableState<String>,
    locked: Boolean,
    scope: CoroutineScope,
    login: RouterLogin,
    selectedInterface: MutableState<String>,
    apUser: MutableState<String>,
    apState: MutableState<Int>,
    apError: MutableState<String>,
    candidate: MutableState<Candidate?>,
    onReprogram: (Boolean) -> Unit,
    context: android.content.Context,
    info: MutableState<RouterInfo?>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    searchControl: MutableState<SearchControl?>,
    searching: MutableState<Boolean>,
    apPassword: MutableState<String>,
    completed: MutableState<Set<String>>,
    log: MutableState<String>,
    searchJob: MutableState<Job?>,
    knownAddresses: MutableState<List<String>>,
    addressMenu: MutableState<Boolean>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = Color(
            apState.value.let {
                // apState -1 picks the first tint and 2 the second; any other value, including the
                // 0 written on mode switch and on stop, falls to the default tint.
                when (it) {
                    -1 -> 0xFFFFE5E5
                    2 -> 0xFFE1F5E8
                    else -> 0xFFE5EDF4
                }
            },
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The error text needs both apState -1 and a non-blank message, otherwise the Surface
            // renders as an empty padded box.
            if (apState.value == -1 && apError.value.isNotBlank()) {
                Text(apError.value, color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // With no candidate, brand is null and the comparison with true turns a null supported flag
    // into false.
    DeviceBadge(
        candidate.value?.brand,
        candidate.value?.supported == true,
    )

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selected when not reprogramming; tapping switches mode, drops any candidate and starts
        // search at once with false as the final argument.
        ModeCard(
            "⌕",
            "أكسس جديد",
            "بحث تلقائي",
            !reprogram,
            !locked,
        ) {
            onReprogram(false)
            candidate.value = null
            search(
                reprogram,
                locked,
                scope,
                info,
                selectedInterface,
                manualIp,
                apUser,
                apState,
                apError,
                busy,
                candidate,
                status,
                searchControl,
                searching,
                login,
                apPassword,
                completed,
                log,
                searchJob,
                false,
            )
        }
        // The reprogram card exists only when the license allows "reprogram"; the check runs on
        // each recomposition.
        if (LicenseStore.get(context).allowed("reprogram")) {
            ModeCard(
                "↻",
                "إعادة برمجة",
                "أكسس مبرمج مسبقًا",
                reprogram,
                !locked,
            ) {
                // Unlike the other card, choosing reprogram starts nothing; it only clears the
                // candidate and resets apState to 0 and the error.
                onReprogram(true)
                candidate.value = null
                apState.value = 0
                apError.value = ""
            }
        }
    }
    if (reprogram) {
        Field("عنوان IP الحالي للأكسس", manualIp.value, {
            manualIp.value = it
            candidate.value = null
        }, enabled = !locked)
        // Enabled only with router info and a chosen interface, the two inputs the address query
        // needs.
        TextButton(
            enabled = !locked && info.value != null && selectedInterface.value.isNotBlank(),
            onClick = {
                busy.value = true
                scope.launch {
                    // The blocking client call runs on the IO dispatcher and can be interrupted on
                    // cancellation; runCatching turns its exception into a Result, so onSuccess or
                    // onFailure runs back in the caller's scope.
                    runInterruptible(Dispatchers.IO) {
                        runCatching { MikrotikClient.addresses(login, selectedInterface.value) }
                    }.onSuccess {
                        knownAddresses.value = it
                        addressMenu.value = true
                    }.onFailure {
                        // An exception without a message falls back to a fixed text.
                        status.value = it.message ?: "تعذر جلب العناوين."
                    }
                    // busy is cleared after either outcome.
                    busy.value = false
                }
            },
        ) {
            Text("تحديد من عناوين الشبكة")
        }
        // Open while addressMenu is true; dismissing sets it false. The content gets the fetched
        // list plus manualIp, candidate and addressMenu.
        DropdownMenu(
            addressMenu.value,
            { addressMenu.value = false },
        ) {
            with(AddressMenuContent(knownAddresses, manualIp, candidate, addressMenu)) { invoke() }
        }
    }
    Field("اسم مستخدم الأكسس", apUser.value, {
        apUser.value = it
        candidate.value = null
    }, enabled = !locked)
    if (reprogram) {
        // The current password is asked for, masked, only in reprogram mode.
        Field("كلمة مرور الأكسس الحالية", apPassword.value, {
            apPassword.value = it
            candidate.value = null
        }, password = true, enabled = !locked)
    }
    // Only the first unmet precondition is shown: router info, then tunnel, then interface. The
    // button below is still enabled, since only locked disables it.
    if (info.value == null) {
        Text("اتصل بالميكروتك أولاً.", color = MaterialTheme.colorScheme.error)
    } else if (info.value?.tunnelEnabled == false) {
        Text(
            "تعذر تجهيز الاتصال بالأكسسات؛ أعد اتصال الميكروتك.",
            color = MaterialTheme.colorScheme.error,
        )
    } else if (selectedInterface.value.isBlank()) {
        Text("اختر المنفذ الموجود عليه الأكسس أولاً.", color = MaterialTheme.colorScheme.error)
    }
    Button(
        onClick = {
            search(
                reprogram,
                locked,
                scope,
                info,
                selectedInterface,
                manualIp,
                apUser,
                apState,
                apError,
                busy,
                candidate,
                status,
                searchControl,
                searching,
                login,
                apPassword,
                completed,
                log,
                searchJob,
                reprogram,
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !locked,
    ) {
        Text(
            when {
                reprogram -> "إعادة برمجة"
                else -> "إعداد"
            },
        )
    }
    if (searching.value) {
        OutlinedButton(
            onClick = {
                val control = searchControl.value
                searchControl.value = null
                searchJob.value?.cancel()
                searchJob.value = null
                control?.cancel()
                searching.value = false
                busy.value = false
                candidate.value = null
                apState.value = 0
                apError.value = ""
                status.value = "تم إلغاء البحث."
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("إيقاف")
        }
    }
    // Shown only for a present candidate whose supported flag is false; a null candidate shows
    // nothing.
    if (candidate.value?.supported == false) {
        Text(
            "البرمجة غير متاحة لهذا الجهاز حالياً.",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
