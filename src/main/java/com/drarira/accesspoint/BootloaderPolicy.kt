/*
 * Decides whether the bootloader may be rewritten. needsUpdate throws on a wrong board, MAC or
 * flash layout. It returns false when the hash already equals TARGET, and true only from PREVIOUS
 * with a matching ABI. pendingReboot compares boot IDs.
 */
package com.drarira.accesspoint

object BootloaderPolicy {
    const val TARGET = "825bfe83183de87762a507ad5204fd2a7d168f46d696573df4f4ffb6e7113fb9"
    const val PREVIOUS = "a9bdfebc305fa963a3e78790c88f5c01e9a94d3cb85dc79ae7b1dde918013ff0"
    const val MODULE = "aa072b6a1822664f8da38bda906308e1e4542c25303b1cb16ce5547fe9ceb18b"
    const val ABI = "5.15.134-1-9c242f353867f49a96054ff8c9f2c460"
    val layout = listOf("u-boot:196608","u-boot-env:65536","factory:65536","permanent_config:327680","firmware:16121856")
    /**
     * A blank current ID gives false, so an unread ID never counts as pending.
     */
    fun pendingReboot(currentBootId: String, pendingBootId: String): Boolean =
        currentBootId.isNotBlank() && currentBootId == pendingBootId
    fun needsUpdate(board: String, mac: String, expectedMac: String, partitions: List<String>, hash: String, abi: String): Boolean {
        check(board == "phicomm,k2p") { "تحديث الإقلاع مخصص لـ Phicomm K2P فقط" }
        check(expectedMac.matches(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")) && expectedMac != "00:00:00:00:00:00" && mac == expectedMac) { "هوية الأكسس تغيرت؛ لم تتم الكتابة" }
        check(partitions == layout) { "تخطيط فلاش غير مدعوم؛ لم تتم الكتابة" }
        // TARGET is checked before PREVIOUS and ABI, so an updated device returns false whatever
        // its ABI.
        if (hash == TARGET) return false
        check(hash == PREVIOUS) { "محمّل إقلاع غير معتمد؛ أوقفنا الضبط دون كتابة. يلزم فحص نسخته أولاً" }
        check(abi == ABI) { "نواة الجهاز غير متوافقة مع أداة تحديث الإقلاع المرفقة؛ لم تتم الكتابة" }
        return true
    }
}
