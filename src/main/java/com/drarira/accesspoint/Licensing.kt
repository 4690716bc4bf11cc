/*
 * Base64 helpers using NO_WRAP, so encoded output carries no line breaks.
 */
package com.drarira.accesspoint

import android.util.Base64

fun encode64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
fun decode64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)
