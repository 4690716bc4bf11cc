package com.drarira.accesspoint

object ApNumbering {
    fun valid(number: Int): Boolean = number in 201..2599 && number % 100 != 0
    // Hundreds pick the subnet (x10), the last two digits pick the host
    fun ip(number: Int): String = if (valid(number)) "192.168.${(number / 100) * 10}.${number % 100}" else ""
    /**
     * After xx99 the invalid xx00 is skipped: 299 gives 301, 2599 gives null.
     */
    fun next(number: Int): Int? = if (valid(number)) (number + if (number % 100 == 99) 2 else 1).takeIf(::valid) else null
}
