/*
 * Sealed result that is either Connected with a summary or Failed with a message.
 */
package com.drarira.accesspoint

sealed interface ProbeResult {
    data class Connected(val summary: String) : ProbeResult
    data class Failed(val message: String) : ProbeResult
}
