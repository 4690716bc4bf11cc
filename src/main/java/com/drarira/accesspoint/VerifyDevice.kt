/*
 * Logs in and verifies the device against target and mac; license.verified runs only if verify
 * does not throw, and exceptions become a failed Result.
 */
package com.drarira.accesspoint

import android.content.Context

import androidx.compose.runtime.MutableState

internal fun verifyDevice(
    context: Context,
    target: ApSettings,
    mac: String,
    license: LicenseStore,
    hostIp: MutableState<String>,
    password: MutableState<String>,
): Result<Unit> = runCatching {
    val client = TpLinkClient(host = hostIp.value, context = context)
    client.login(password.value)
    client.verify(target, mac)
    license.verified(mac)
}
