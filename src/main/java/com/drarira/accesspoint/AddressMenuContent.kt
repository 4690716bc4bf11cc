/*
 * Renders one dropdown item per address in the shared known-address list. Picking an item puts
 * that address in the manual IP field, clears the discovered candidate and closes the menu. All
 * four values are MutableState objects owned by the caller, so these writes recompose the caller's
 * screen.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AddressMenuContent(
    private val knownAddresses: MutableState<List<String>>,
    private val manualIp: MutableState<String>,
    private val candidate: MutableState<Candidate?>,
    private val addressMenu: MutableState<Boolean>,
) {
    @Composable
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    operator fun ColumnScope.invoke() {
        // Each click lambda is remembered against the manual-IP state and its address, so it is
        // rebuilt only when that address changes.
        knownAddresses.knownAddresses().forEach { address ->
            DropdownMenuItem(
                text = { Text(address) },
                onClick = remember(manualIp, address) {
                    {
                        setManualIp(manualIp, address)
                        setCandidate(candidate, null)
                        setAddressMenu(addressMenu, false)
                    }
                },
            )
        }
    }
}
