/*
 * Checks license access for the requested actions, logs into the device using the current host and
 * password, and pushes the chosen settings; any exception becomes a failed Result.
 */
package com.drarira.accesspoint

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.MutableState

internal fun applyDevice(
    context: Context,
    chosen: ApSettings,
    mac: String,
    license: LicenseStore,
    reprogram: Boolean,
    manual: Boolean,
    hostIp: MutableState<String>,
    password: MutableState<String>,
    status: MutableState<String>,
): Result<String> = runCatching {
    // For example, reprogram=true gives {"direct","reprogram"}; "manual" is added only to the set
    // passed to apply, not to the license check.
    val actions = setOf("direct") + if (reprogram) setOf("reprogram") else emptySet()
    license.checkAccess(mac, actions)
    val client = TpLinkClient(host = hostIp.value, context = context)
    client.login(password.value)
    client.apply(
        settings = chosen,
        mac = mac,
        context = context.applicationContext,
        password = password.value,
        required = actions + if (manual) setOf("manual") else emptySet(),
        progress = {
            Handler(Looper.getMainLooper()).post {
                status.value = it
            }
        },
    )
}
