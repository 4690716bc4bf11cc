/*
 * Pairs whether the bootloader changed with a message.
 */
package com.drarira.accesspoint

data class BootloaderResult(val changed: Boolean, val message: String)
