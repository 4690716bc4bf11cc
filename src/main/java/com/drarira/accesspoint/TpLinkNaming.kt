/*
 * Transliterates a name by stripping diacritics, splitting it into Arabic and non-Arabic runs,
 * replacing each run wholesale from a word table or letter by letter, then collapsing spaces and
 * upper-casing; the SSID builder wraps that result with a number.
 */
package com.drarira.accesspoint

import java.text.Normalizer

/** Transliterates Arabic names into upper-case Latin text for access point SSIDs. */
object TpLinkNaming {
    /**
     * Matched only against a whole Arabic run, so a listed word joined to other Arabic letters
     * falls back to per-letter mapping.
     */
    private val known = mapOf("الركن" to "ALROKN", "ركن" to "ROKN", "سكود" to "SKOOD", "لوجست" to "LOGIST", "نت" to "NET")
    private val letters = mapOf(
        'ا' to "A", 'أ' to "A", 'إ' to "I", 'آ' to "A", 'ب' to "B", 'ت' to "T", 'ث' to "TH",
        'ج' to "J", 'ح' to "H", 'خ' to "KH", 'د' to "D", 'ذ' to "TH", 'ر' to "R", 'ز' to "Z",
        'س' to "S", 'ش' to "SH", 'ص' to "S", 'ض' to "D", 'ط' to "T", 'ظ' to "Z", 'ع' to "A",
        'غ' to "GH", 'ف' to "F", 'ق' to "Q", 'ك' to "K", 'ل' to "L", 'م' to "M", 'ن' to "N",
        'ه' to "H", 'و' to "W", 'ي' to "Y", 'ى' to "A", 'ة' to "A", 'ؤ' to "W", 'ئ' to "Y",
        'ء' to "", 'پ' to "P", 'ڤ' to "V", 'گ' to "G"
    )

    fun english(name: String): String {
        // Strip diacritics and tatweel before splitting into Arabic and non-Arabic runs
        val cleaned = name.replace(Regex("[\\u064B-\\u065F\\u0670\\u0640]"), "")
        val mapped = Regex("[ء-يپڤگ]+|[^ء-يپڤگ]+").findAll(cleaned).joinToString("") { run ->
            known[run.value] ?: Normalizer.normalize(run.value, Normalizer.Form.NFC).map { ch ->
                when {
                    letters.containsKey(ch) -> letters.getValue(ch)
                    // Arabic-Indic digits map by offset, so '٣' minus '٠' is 3, giving '3'.
                    ch in '٠'..'٩' -> ('0' + (ch - '٠'))
                    ch in '۰'..'۹' -> ('0' + (ch - '۰'))
                    // Printable ASCII passes through unchanged; anything else becomes a space,
                    // which is collapsed afterwards.
                    ch.code in 0x20..0x7E -> ch
                    else -> ' '
                }
            }.joinToString("")
        }
        return mapped.replace(Regex(" +"), " ").trim().uppercase()
    }

    fun ssid(name: String, number: Int): String = "🛜 ${english(name)} - $number"
}
