// Stand-in for the vendor licence server at BuildConfig.LICENSE_URL. Test code only.
// A loopback HTTP server that refuses every request (403 with a JSON message); nothing makes it accept.
package com.drarira.accesspoint.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenseServerStandIn private constructor(private val server: HttpServer) : Closeable {
    /** The base address to hand the app, e.g. through the system property license.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        const val MESSAGE = "رفض خادم الترخيص الطلب"

        fun start(): LicenseServerStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                try {
                    exchange.requestBody.readBytes()
                    val body = "{\"message\":\"$MESSAGE\"}".toByteArray(Charsets.UTF_8)
                    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                    exchange.sendResponseHeaders(403, body.size.toLong())
                    exchange.responseBody.write(body)
                } finally {
                    exchange.close()
                }
            }
            server.start()
            return LicenseServerStandIn(server)
        }
    }
}
