/*
 * Runs verifyDevice on Dispatchers.IO and shows the outcome as a status message; busy is cleared
 * in a finally block.
 */
package com.drarira.accesspoint

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyAndReport(
    context: Context,
    target: ApSettings,
    mac: String,
    license: LicenseStore,
    hostIp: MutableState<String>,
    password: MutableState<String>,
    pending: MutableState<ApSettings?>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            verifyDevice(context, target, mac, license, hostIp, password)
        }
        status.value =
            result.fold(
                onSuccess = {
                    pending.value = null
                    "تم التحقق من الهوية والبث والفيلان والعنوان الجديد"
                },
                onFailure = { "لم يكتمل التحقق: ${it.message}" },
            )
    } finally {
        busy.value = false
    }
}
