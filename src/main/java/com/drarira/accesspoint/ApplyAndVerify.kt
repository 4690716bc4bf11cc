/*
 * Runs one apply-then-verify cycle for an access point. A bundled shell script and the chosen
 * settings go to Provisioner.apply on the IO dispatcher, and its output or error is shown through
 * the Compose state holders. The pending-check states are then filled, a countdown sized by reboot
 * markers in the output runs, and SshProbe.verify checks the new address. The busy flag is cleared
 * in the finally block on every exit, including cancellation.
 */
package com.drarira.accesspoint

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun applyAndVerify(
    settings: ApSettings,
    selectedMac: String?,
    withFirmware: Boolean,
    context: android.content.Context,
    loginPassword: String,
    startManual: Boolean,
    reprogram: Boolean,
    host: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    status: androidx.compose.runtime.MutableState<String>,
    details: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    pendingCheck: androidx.compose.runtime.MutableState<ApSettings?>,
    pendingMac: androidx.compose.runtime.MutableState<String?>,
    pendingFirmware: androidx.compose.runtime.MutableState<Boolean>,
    verification: androidx.compose.runtime.MutableState<String>,
    connected: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val result = withContext(Dispatchers.IO) {
            // runCatching turns a failed asset read, a null selectedMac or a provisioning error
            // into a failed Result, so the wait and probe below still run after a failure.
            runCatching {
                val asset = context.assets.open("phicomm-k2p.sh").bufferedReader().use { it.readText() }
                Provisioner.apply(
                    host = host.value,
                    username = username.value,
                    password = loginPassword,
                    script = asset,
                    settings = settings,
                    context = context.applicationContext,
                    expectedMac = selectedMac ?: error("أعد الاتصال للتحقق من الهوية"),
                    updateSystem = withFirmware,
                    requiredFeatures = setOf("direct") +
                        (if (startManual) setOf("manual") else emptySet()) +
                        (if (reprogram) setOf("reprogram") else emptySet()),
                    progress = { message ->
                        Handler(Looper.getMainLooper()).post {
                            // The callback can be invoked from the IO thread, so each message is
                            // posted to the main looper before it changes Compose state.
                            status.value = message
                        }
                    }
                )
            }
        }
        result.getOrNull()?.let { output ->
            details.value = output
            status.value = "تم إرسال الإعدادات بنجاح. أعد الاتصال ثم افحص العنوان ${settings.ip}"
            host.value = settings.ip
            password.value = settings.password
        }
        result.exceptionOrNull()?.let { error ->
            details.value = error.message ?: "تعذر التنفيذ"
            status.value = "لم يتم تأكيد اكتمال الضبط. راجع التفاصيل وافحص اتصال الأكسس."
        }
        // These are set after success and failure alike, keeping the settings, MAC and firmware
        // flag that were applied.
        pendingCheck.value = settings
        pendingMac.value = selectedMac
        pendingFirmware.value = withFirmware
        verification.value = "بانتظار عودة الأكسس بعد تغيير الإعدادات..."
        connected.value = false
        // Longer wait when the device reports it has to reboot
        val waitSeconds = when {
            // The firmware marker is checked first and takes precedence; a failed Result has no
            // output and falls through to 12 seconds.
            result.getOrNull()?.contains("AP_FIRMWARE_REBOOT_REQUIRED=1") == true -> 180
            result.getOrNull()?.contains("AP_REBOOT_REQUIRED=1") == true -> 60
            else -> 12
        }
        // Counts down in 3-second steps: a 60-second wait gives 20 iterations showing 60, 57 … 3
        // seconds left. All three wait values are multiples of 3, so none is cut short.
        repeat(waitSeconds / 3) { index ->
            verification.value = "بانتظار عودة الأكسس؛ الفحص بعد ${waitSeconds - index * 3} ثانية. لا تفصل الكهرباء."
            delay(3_000)
        }
        verification.value = "جارٍ فحص العنوان الجديد وأسماء البث..."
        val probe = withContext(Dispatchers.IO) {
            // Authenticates with the password from the applied settings, not the loginPassword
            // used to run the script.
            SshProbe.verify(settings, settings.password, expectedMac = selectedMac, requireFirmware = withFirmware)
        }
        verification.value = when (probe) {
            is ProbeResult.Connected -> {
                // The MAC is marked verified only when the probe connects and a MAC was selected.
                if (selectedMac != null) LicenseStore.get(context).verified(selectedMac)
                probe.summary
            }
            is ProbeResult.Failed -> "لم يتم التحقق بعد. اتصل بإحدى الشبكتين أعلاه واضبط IP الجوال عند الحاجة، ثم اضغط فحص. التفاصيل: ${probe.message}"
        }
        connected.value = false
    } finally {
        // Reset even when the wait or the probe is cancelled or throws.
        busy.value = false
    }
}
