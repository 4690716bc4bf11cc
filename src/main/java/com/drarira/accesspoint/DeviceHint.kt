/*
 * Guesses a router brand from its default address, or by fetching its web root and searching the
 * reply for brand names, falling back to the address guess marked as expected.
 */
package com.drarira.accesspoint

import java.net.InetSocketAddress
import java.net.Socket

object DeviceHint {
    fun byAddress(ip: String) = when (ip) {
        "192.168.1.1" -> "Phicomm"
        "192.168.0.1" -> "TP-LINK"
        "192.168.1.254" -> "NETIS"
        "192.168.0.254" -> "TP-LINK"
        else -> "نوع غير معروف"
    }

    fun readWeb(login: RouterLogin, ip: String, control: SearchControl? = null): String =
        MikrotikClient.through(login, ip, 80, control) { port ->
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", port), 5000)
                socket.soTimeout = 5000
                // Host carries the device address because the socket targets a loopback port.
                socket.getOutputStream().write("GET / HTTP/1.0\r\nHost: $ip\r\nConnection: close\r\n\r\n".toByteArray())
                val buffer = ByteArray(8192)
                // Only one read of at most 8192 bytes is inspected.
                val bytes = socket.getInputStream().read(buffer)
                check(bytes > 0) { "لم تستجب صفحة الجهاز" }
                val server = String(buffer, 0, bytes).lowercase()
                check(server.startsWith("http/")) { "استجابة غير معروفة" }
                when {
                    // TP-LINK is tested first, so a page naming several brands reports it.
                    server.contains("tp-link") || server.contains("tplink") -> "TP-LINK"
                    server.contains("netis") -> "NETIS"
                    server.contains("phicomm") -> "Phicomm"
                    else -> "${byAddress(ip)} · متوقع"
                }
            }
        }
}
