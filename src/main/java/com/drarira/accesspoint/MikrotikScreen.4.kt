package com.drarira.accesspoint

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private val factoryAddresses = listOf("192.168.1.1", "192.168.0.1", "192.168.0.254", "192.168.1.254")

// Probes each candidate address over SSH and falls back to the web page for a model hint.
private suspend fun discover(
    existingConfig: Boolean,
    manualIpRaw: MutableState<String>,
    root: RouterLogin,
    apPasswordField: MutableState<String>,
    apOperatorField: MutableState<String>,
    processed: MutableState<Set<String>>,
    sequential: Boolean = existingConfig,
    cancellation: SearchControl? = null
): Candidate = withContext(Dispatchers.IO) {
    val attempts = mutableListOf<String>()
    val targets = if (sequential) {
        require(validIp(manualIpRaw.value)) { "أدخل IP الأكسس الحالي بشكل صحيح" }
        listOf(manualIpRaw.value)
    } else {
        factoryAddresses
    }
    for (ip in targets) {
        ensureActive()
        cancellation?.checkActive()
        val result = runCatching {
            MikrotikClient.through(root, ip, control = cancellation) { localPort ->
                val password = if (sequential) apPasswordField.value else ""
                val first = SshProbe.inspectDevice(
                    "127.0.0.1", apOperatorField.value, password, localPort, cancellation
                )
                // إعادة الفحص تؤكد أن العنوان ما يزال يشير إلى الجهاز نفسه.
                val second = SshProbe.inspectDevice(
                    "127.0.0.1", apOperatorField.value, password, localPort, cancellation
                )
                check(first == second) { "تغيرت الهوية أثناء الفحص؛ يوجد تعارض عناوين" }
                // A device whose MAC was already processed fails during a factory-address scan. It
                // counts as an error here, so the loop moves on to the next address. Sequential
                // mode skips this check.
                check(sequential || first.mac !in processed.value) {
                    "هذا الجهاز مسجل مسبقاً؛ استخدم إعادة البرمجة"
                }
                Candidate(ip, first.mac, first.model, first.supported)
            }
        }
        // Re-check cancellation after the blocking calls so a cancelled search never returns a
        // result.
        ensureActive()
        cancellation?.checkActive()
        if (result.isSuccess) return@withContext result.getOrThrow()
        // When SSH fails, a readable web page still ends the search. Its candidate has an empty
        // MAC and is marked unsupported.
        val webHint = runCatching {
            DeviceHint.readWeb(root, ip, cancellation)
        }.getOrNull()
        ensureActive()
        cancellation?.checkActive()
        if (webHint != null) {
            return@withContext Candidate(ip, mac = "", model = webHint, supported = false)
        }
        attempts += "$ip: ${result.exceptionOrNull()?.message}"
    }
    // Reached only when every address failed; lists each address with its error message.
    error(attempts.joinToString("\n"))
}
