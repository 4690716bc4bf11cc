/*
 * Holds one access point's settings and derives its radio channels from the number. error()
 * returns the first failing check's message, or null when every field passes.
 */
package com.drarira.accesspoint

data class ApSettings(val number: Int, val ip: String, val ssid5: String, val ssid2: String, val password: String) {
    // Channels rotate with the access point number, counted from 601
    val channel5 get() = listOf(36, 40, 44, 48)[(number - 601).mod(4)]
    /**
     * For number 602, offset 1 gives channel 40 and channel 1, and mod keeps offsets below 601
     * non-negative.
     */
    val channel2 get() = listOf(6, 1, 11)[(number - 601).mod(3)]
    fun error(): String? {
        if (!ApNumbering.valid(number)) return "رقم الأكسس من 201 إلى 2599، باستثناء الأرقام المنتهية بـ00"
        val parts = ip.split('.')
        // A non-numeric part becomes null, which fails the range check.
        val lastOk = parts.size == 4 && parts.all { it.toIntOrNull() in 0..255 } && parts.last().toInt() in 1..254
        if (!lastOk) return "أدخل عنوان IP صالحاً"
        if (listOf(ssid5, ssid2).any { it.isBlank() || it.toByteArray().size > 32 || it.any(Char::isISOControl)})
            return "اسم البث يتجاوز 32 بايت أو غير صالح؛ اختصر اسم الشبكة"
        if (password.isEmpty()) return "أدخل كلمة مرور إدارة صالحة دون أسطر أو علامة :"
        if (password.any { it.isISOControl() || it == ':' }) return "أدخل كلمة مرور إدارة صالحة دون أسطر أو علامة :"
        return null
    }
}
