/*
 * Holds expected sizes and SHA-256 hashes of firmware partitions, plus the shell command that
 * hashes them on the device.
 */
package com.drarira.accesspoint

object FirmwarePolicy {
    const val IMAGE_SHA = "374cb132c0f6cbbad1f0ee32dabfb25a0209699ad28d90ccc3c56a2be605cf09"
    const val KERNEL_SHA = "db1612477951825bfb802a262d20f184b96835a509c6eb89fddfa90b9b2100f5"
    const val ROOTFS_SHA = "a142c3f5b706ad630dac3353b9821fb0c06f2edba6f428c7d78e0b197310c7dc"
    const val IMAGE_BYTES = 10_420_819
    const val ROOTFS_BYTES = 7_577_504
    const val DEFAULT_2G = "شبكة نموذجية - 700000000_2G"
    const val DEFAULT_5G = "شبكة نموذجية - 700000000_5G"
    val hashCommand = "sha256sum /dev/mtd5; head -c $ROOTFS_BYTES /dev/mtd6 | sha256sum"

    /**
     * Expects exactly two sha256sum lines, mtd5 first and then the cut mtd6, and compares only the
     * text before each line's first space.
     */
    fun matches(value: String): Boolean {
        val lines = value.trim().lines()
        return lines.size == 2 &&
            lines[0].substringBefore(' ') == KERNEL_SHA && lines[1].substringBefore(' ') == ROOTFS_SHA
    }
}
