package com.drarira.accesspoint

private val factoryAddresses = listOf("192.168.1.1", "192.168.0.1", "192.168.0.254", "192.168.1.254")

private fun validIp(value: String): Boolean {
    val parts = value.split('.')
    // An overlong digit run makes toIntOrNull return null, which fails the range check.
    return parts.size == 4 && parts.all { part ->
        part.isNotEmpty() && part.all(Char::isDigit) && (part.toIntOrNull() in 0..255)
    }
}

/**
 * The first matching keyword wins, so the order of checks matters; a null or blank message gets
 * the generic fallback text.
 */
private fun friendlyError(message: String?): String = when {
    message.orEmpty().contains("auth", ignoreCase = true) ->
        "اسم المستخدم أو كلمة المرور غير صحيحة، أو الحساب لا يسمح بدخول SSH."
    message.orEmpty().contains("refused", ignoreCase = true) ->
        "الراوتر رفض الاتصال؛ تحقق من منفذ SSH وتفعيل الخدمة."
    message.orEmpty().contains("timeout", ignoreCase = true) || message.orEmpty().contains("timed out", ignoreCase = true) ->
        "انتهت مهلة الاتصال؛ تحقق من عنوان الراوتر والشبكة."
    message.orEmpty().contains("UnknownHost", ignoreCase = true) ->
        "تعذر العثور على عنوان الراوتر."
    else -> message?.takeIf(String::isNotBlank) ?: "تعذر الاتصال بالميكروتك."
}
