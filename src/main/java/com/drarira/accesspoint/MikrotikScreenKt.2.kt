package com.drarira.accesspoint

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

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
    // A locked deploy ignores the request without setting any error.
    if (deployLocked) return
    val mikrotik = mikrotikState.value
    // Checks run in order and only the first failing rule is shown.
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
    busyState.value = true; discoveryState.value = null; apStateState.value = 1; apErrorState.value = ""; statusState.value = "جارٍ التعرف على الأكسس..."
    val control = SearchControl(); searchControlState.value = control; searchActiveState.value = true; searchJobState.value = scope.launch {
        try {
            // runCatching also captures cancellation as a failure, so the ensureActive check below
            // is what turns it back into a thrown cancellation.
            val result = runCatching { discover(reprogram, apManualIpState, login, apPasswordState, apUserState, completedState, existing, control) }
            // Stop before touching the screen state if this search was cancelled meanwhile.
            ensureActive(); control.checkActive()
            result.onSuccess {
                discoveryState.value = it
                // A null result or an unsupported device both end in state -1.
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
            // Rethrown so cancellation ends the coroutine instead of being reported as an error.
            throw e
        } finally {
            control.cancel()
            // A newer search may already have replaced the control; only the search that still
            // owns it clears the shared flags, so an older job ending late cannot mark a running
            // search idle.
            if (searchControlState.value === control) {
                searchControlState.value = null
                searchJobState.value = null
                searchActiveState.value = false
                busyState.value = false
            }
        }
    }
}
