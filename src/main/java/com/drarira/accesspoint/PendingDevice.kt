/*
 * Pairs a Candidate with the ApSettings to apply, plus three flags that default to false.
 */
package com.drarira.accesspoint

data class PendingDevice(
    val device: Candidate,
    val settings: ApSettings,
    val single: Boolean = false,
    val firmware: Boolean = false,
    val settingsOnly: Boolean = false,
)
