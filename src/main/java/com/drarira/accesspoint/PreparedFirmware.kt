/*
 * Holds the firmware path, backup file, expected MAC and Int-keyed protected hashes. keepSettings
 * defaults to true.
 */
package com.drarira.accesspoint

import java.io.File

data class PreparedFirmware(
    val path: String,
    val backup: File,
    val expectedMac: String,
    val protectedHashes: Map<Int, String>,
    val standalone: Boolean = false,
    val keepSettings: Boolean = true,
)
