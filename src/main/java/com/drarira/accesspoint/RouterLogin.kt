/*
 * Holds SSH login details, and validate rejects blank fields or ports outside 1..65535.
 */
package com.drarira.accesspoint

data class RouterLogin(val host: String, val username: String, val password: String, val port: Int) {
    fun validate() {
        require(host.isNotBlank() && username.isNotBlank() && port in 1..65535) {
            "أدخل عنوان الراوتر والمستخدم ومنفذ SSH الصحيح"
        }
    }
}
