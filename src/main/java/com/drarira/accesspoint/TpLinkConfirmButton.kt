package com.drarira.accesspoint

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState holders are not remember keys; their values are read when applyAndReport runs.
 */
internal class TpLinkConfirmButton(private val settings: ApSettings, private val scope: CoroutineScope, private val reprogram: Boolean, private val license: LicenseStore, private val mac: String, private val context: Context, private val manual: Boolean, private val confirm: MutableState<Boolean>, private val busy: MutableState<Boolean>, private val host: MutableState<String>, private val password: MutableState<String>, private val status: MutableState<String>, private val pending: MutableState<ApSettings?>) {
    @Composable
    operator fun invoke() {
        // The click handler is only rebuilt when one of its inputs changes
        val onClick = remember(settings, scope, reprogram, license, mac, context, manual) {
            {
                // Both flags change on the click thread before the coroutine starts, so the
                // confirmation closes and busy is set even if applyAndReport has not yet run.
                confirm.value = false
                busy.value = true
                scope.launch {
                    applyAndReport(
                        manual,
                        settings,
                        reprogram,
                        license,
                        mac,
                        context,
                        host,
                        password,
                        status,
                        pending,
                        busy
                    )
                }
                // Ends the lambda with Unit so its type is () -> Unit as onClick expects, rather
                // than the Job that launch returns.
                Unit
            }
        }
        TextButton(onClick = onClick, content = { Text("OK") })
    }
}
