/*
 * Runs applyDevice on Dispatchers.IO, turns its Result into a status message, then writes the
 * pending settings, host address and password states; busy is cleared on every exit, including
 * exceptions and cancellation.
 */
package com.drarira.accesspoint

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyAndReport(
    manual: Boolean,
    chosen: ApSettings,
    reprogram: Boolean,
    license: LicenseStore,
    mac: String,
    context: Context,
    hostIp: MutableState<String>,
    password: MutableState<String>,
    status: MutableState<String>,
    pending: MutableState<ApSettings?>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            applyDevice(context, chosen, mac, license, reprogram, manual, hostIp, password, status)
        }
        status.value =
            when {
                // The device's own text is shown when it starts with the Arabic prefix also
                // checked below, or when the apply was manual; other successes get a generic
                // message, and failures include the exception message.
                result.isSuccess && (result.getOrNull()?.startsWith("تم طلب وضع") == true || manual) ->
                    result.getOrThrow()

                result.isSuccess ->
                    "تم إرسال الإعدادات؛ اتصل بالبث الجديد ثم افحص الإعدادات."

                else -> "لم يتأكد اكتمال الحفظ: ${result.exceptionOrNull()?.message}. افحص الجهاز قبل إعادة المحاولة."
            }
        // Unless only a mode was requested, keep the chosen settings pending and switch to the new address
        if (result.getOrNull()?.startsWith("تم طلب وضع") == true) {
            pending.value = null
        } else {
            // A failed result also reaches this branch, because getOrNull is null, so the chosen
            // settings still become pending and the UI switches to the new address and password.
            pending.value = chosen
            hostIp.value = chosen.ip
            password.value = chosen.password
        }
    } finally {
        busy.value = false
    }
}
