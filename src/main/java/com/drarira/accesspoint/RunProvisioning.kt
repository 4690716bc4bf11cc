/*
 * Runs one provisioning pass for a pending device. On the IO dispatcher it reads a shell script
 * from assets and passes it to Provisioner.apply over a port opened by MikrotikClient.through
 * toward the candidate's IP. It then logs the output or error, counts down a reboot wait chosen
 * from that output, and calls verifyPending. busy is reset to false on every exit path.
 */
package com.drarira.accesspoint

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runProvisioning(
    context: Context,
    login: RouterLogin,
    candidate: Candidate,
    apLoginPassword: String,
    job: PendingDevice,
    apUser: MutableState<String>,
    status: MutableState<String>,
    log: MutableState<String>,
    store: SharedPreferences,
    pending: MutableState<PendingDevice?>,
    completed: MutableState<Set<String>>,
    candidateState: MutableState<Candidate?>,
    manualIp: MutableState<String>,
    number: MutableState<String>,
    reprogram: Boolean,
    apPassword: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // runCatching turns any failure in reading the asset, tunnelling or applying into a failed
        // Result, so the wait and verifyPending below still run after an error.
        val result = withContext(Dispatchers.IO) { runCatching {
            val script = context.assets.open("phicomm-k2p.sh").bufferedReader().use(BufferedReader::readText)
            MikrotikClient.through(login, candidate.ip) { port ->
                Provisioner.apply(
                    "127.0.0.1", apUser.value, apLoginPassword, script, job.settings,
                    context.applicationContext, port = port, expectedMac = candidate.mac,
                    updateSystem = job.firmware, updateBootloader = !job.settingsOnly,
                    requiredFeatures = setOf("mikrotik") + if (job.single) setOf("reprogram") else emptySet()
                ) { message -> Handler(Looper.getMainLooper()).post { status.value = message } }
            }
        }}
        log.value = result.fold({ it }, { it.message ?: "تعذر تأكيد التنفيذ" })
        status.value = "بانتظار عودة الجهاز؛ لن ننتقل للتالي قبل التحقق."
        // Markers in the output pick the wait: the firmware flag gives 180 s, the reboot flag 60
        // s, and anything else or a failure 12 s.
        val rebootWait = result.getOrNull()?.let { out ->
            when { out.contains("AP_FIRMWARE_REBOOT_REQUIRED=1") -> 180; out.contains("AP_REBOOT_REQUIRED=1") -> 60; else -> 12 }
        } ?: 12
        // Waits in 3-second steps. For example, 60 s gives 20 rounds showing 60, 57, … 3.
        repeat(rebootWait / 3) { i ->
            status.value = "بانتظار عودة الأكسس؛ الفحص بعد ${rebootWait - i * 3} ثانية. لا تفصل الكهرباء."
            delay(3_000)
        }
        verifyPending(store, pending, status, login, context, completed, candidateState, manualIp,
            number, reprogram, apPassword, apUser, log)
    } finally { busy.value = false }
}
