// Stand-in for a TP-Link TL-WA801N v6 access point's web interface: the home page, the plain /cgi?N
// packets and the encrypted /cgi_gdpr channel, as TpLinkClient speaks them. Test code only.
package com.drarira.accesspoint.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An HTTP server on [address]:80 that answers as a TL-WA801N v6 does, from its own state: objects (OIDs)
 * made of rows (a stack and name=value pairs), the admin password and the first-login flag
 * (MULTIMODE webauth_first_login). It starts when built; [close] stops it.
 */
class TpLinkStandIn(
    val address: String = "127.0.0.31",
    password: String = "admin",
    firstLogin: Boolean = true,
    mode: String = "AP",
    val mac: String = "50:C7:BF:0A:80:16",
    modelName: String = "TL-WA801N",
    hardwareVersion: String = "TL-WA801N v6 00000006",
    softwareVersion: String = "1.0.4 Build 200116 Rel.40312n",
) : LanDevice, AutoCloseable {
    class Row(val stack: String, val values: MutableMap<String, String>)

    /** The admin password now (the factory one is "admin"). */
    @Volatile var password: String = password
        private set

    private val objects: Map<String, List<Row>> = linkedMapOf(
        "IGD_DEV_INFO" to listOf(row(ZERO, "modelName" to modelName, "description" to "Wireless N Access Point",
            "hardwareVersion" to hardwareVersion, "softwareVersion" to softwareVersion)),
        "MULTIMODE" to listOf(row(ZERO, "mode" to mode, "webauth_first_login" to if (firstLogin) "1" else "0")),
        "LAN_IP_INTF" to listOf(row("1,0,0,0,0,0", "enable" to "1", "X_TP_MACAddress" to mac,
            "IPInterfaceIPAddress" to "192.168.0.254", "IPInterfaceSubnetMask" to "255.255.255.0",
            "IPInterfaceAddressingType" to "DHCP", "IPInterfaceGateway" to "0.0.0.0")),
        "LAN_HOST_CFG" to listOf(row("1,0,0,0,0,0", "DHCPServerEnable" to "1", "X_TP_DHCPAuto" to "1",
            "minAddress" to "192.168.0.100", "maxAddress" to "192.168.0.199")),
        "LAN_WLAN" to listOf(row("1,1,0,0,0,0", "enable" to "1", "SSID" to "TP-Link_8016", "X_TP_Band" to "2.4GHz",
            "channel" to "0", "autoChannelEnable" to "1", "standard" to "bgn", "X_TP_Bandwidth" to "Auto",
            "SSIDAdvertisementEnabled" to "1", "beaconType" to "11i")),
        "LAN_WLAN_MULTISSID" to listOf(row("1,1,0,0,0,0", "multiSSIDEnable" to "0", "vlanEnabled" to "0")),
        "LAN_WLAN_MSSIDENTRY" to (1..4).map {
            row("1,1,$it,0,0,0", "enable" to "0", "SSID" to "TP-Link_8016_$it", "SSIDAdvertisementEnable" to "1",
                "vlan" to "$it", "beaconType" to "Basic", "basicEncryptionModes" to "None",
                "basicAuthenticationMode" to "None")
        },
        "PING_WATCH_DOG" to listOf(row(ZERO, "enable" to "1", "ipAddr" to "0.0.0.0", "interval" to "300")),
    )

    // Its own RSA key pair (512-bit modulus, so a 64-byte block), made at start, and its sequence number.
    private val random = SecureRandom()
    private val e = BigInteger.valueOf(65537)
    private val n: BigInteger
    private val d: BigInteger
    private val seq = 100_000_000L + random.nextInt(800_000_000)
    private val sessions = mutableMapOf<String, Pair<ByteArray, ByteArray>>()
    private val server: HttpServer

    init {
        val (modulus, exponent) = generateSequence { Unit }.mapNotNull {
            val p = BigInteger.probablePrime(256, random); val q = BigInteger.probablePrime(256, random)
            val phi = (p - BigInteger.ONE) * (q - BigInteger.ONE)
            if (p == q || (p * q).bitLength() != 512 || phi.gcd(e) != BigInteger.ONE) null else p * q to e.modInverse(phi)
        }.first()
        n = modulus; d = exponent
        server = HttpServer.create(InetSocketAddress(address, 80), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "tplink-$address").apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        server.start()
    }

    val firstLogin: Boolean get() = values("MULTIMODE")["webauth_first_login"] == "1"
    override val lanAddress: String get() = values("LAN_IP_INTF").getValue("IPInterfaceIPAddress")
    override fun endpoint(port: Int): InetSocketAddress? = if (port == 80) InetSocketAddress(address, 80) else null

    /** A copy of row [index] of [oid]. */
    @Synchronized fun values(oid: String, index: Int = 0): Map<String, String> = objects.getValue(oid)[index].values.toMap()

    /** Sets [values] on row [index] of [oid] (test set-up). */
    @Synchronized fun put(oid: String, index: Int = 0, vararg values: Pair<String, String>) {
        objects.getValue(oid)[index].values.putAll(values)
    }

    override fun close() = server.stop(0)

    private class Refused(val code: Int) : Exception()
    private class Op(val type: Int, val oid: String, val stack: String, val attrs: Map<String, String>)
    private class Reply(val status: Int, val body: String, val cookie: String? = null)

    private fun handle(ex: HttpExchange) = try {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = synchronized(this) {
            try { route(ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery, body, ex.requestHeaders) }
            catch (x: Exception) { Reply(500, "stand-in: $x") }
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (ex.requestURI.path == "/") "text/html" else "text/plain")
        reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", "$it; path=/") }
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    } finally { ex.close() }

    private fun route(method: String, path: String, query: String?, body: String,
                      headers: com.sun.net.httpserver.Headers): Reply {
        if (path == "/" && method == "GET") return Reply(200, homePage())
        // Every GET other than / gets 404 here, while the real web interface also serves its other
        // pages, scripts and images.
        if (method != "POST") return Reply(404, "not found")
        if (headers.getFirst("Referer")?.startsWith("http://") != true) return Reply(403, "forbidden")
        return when (path) {
            "/cgi" -> {
                val text = try {
                    val types = (query ?: "").split('&').map { it.toInt() }
                    run(parse(types, body.lines()), signedIn = false) + "[error]0"
                } catch (x: Refused) { "[error]${x.code}" } catch (x: RuntimeException) { "[error]$ERR_FORMAT" }
                Reply(200, text)
            }
            "/cgi_gdpr" -> gdpr(body, headers.getFirst("Cookie")?.trim() ?: "")
            else -> Reply(404, "not found")
        }
    }

    private fun homePage() = "<!DOCTYPE html><html><head><title>TL-WA801N</title><script type=\"text/javascript\">" +
        "var modelName=\"${values("IGD_DEV_INFO")["modelName"]}\";</script></head><body>TP-Link</body></html>"

    /** Packets: `[OID#stack#0,0,0,0,0,0]depth,count` and then count name=value lines, one per type. */
    private fun parse(types: List<Int>, lines: List<String>): List<Op> {
        val ops = mutableListOf<Op>(); var i = 0
        val header = Regex("^\\[([^#\\]]+)#([0-9,]+)#[0-9,]+]([0-9]+),([0-9]+)$")
        while (i < lines.size) {
            val line = lines[i++]; if (line.isEmpty()) continue
            val match = header.find(line) ?: throw Refused(ERR_FORMAT)
            val (oid, stack, depth, count) = match.destructured
            val attrs = linkedMapOf<String, String>()
            repeat(count.toInt()) {
                val pair = lines.getOrNull(i++)?.takeIf { '=' in it } ?: throw Refused(ERR_FORMAT)
                attrs[pair.substringBefore('=')] = pair.substringAfter('=')
            }
            if (depth.toInt() != ops.size) throw Refused(ERR_FORMAT)
            ops.add(Op(types.getOrNull(ops.size) ?: throw Refused(ERR_FORMAT), oid, stack, attrs))
        }
        if (ops.size != types.size || ops.isEmpty()) throw Refused(ERR_FORMAT)
        return ops
    }

    private fun rowsOf(oid: String) = objects[oid] ?: throw Refused(ERR_NO_OBJECT)
    private fun lines(stack: String, index: Int, values: Map<String, String>) =
        "[$stack]$index\r\n" + values.entries.joinToString("") { "${it.key}=${it.value}\r\n" }

    /** Runs the operations; the caller appends `[error]0`. Without a session only the first-use calls answer. */
    private fun run(ops: List<Op>, signedIn: Boolean): String = ops.withIndex().joinToString("") { (i, op) ->
        if (!signedIn && op.type != 8 && !(op.type == 1 && op.oid in setOf("IGD_DEV_INFO", "MULTIMODE")))
            throw Refused(ERR_AUTH)
        // Only types 1, 2, 5 and 8 are answered. Any other type, such as adding or deleting a row,
        // gives ERR_UNSUPPORTED here, while the real firmware accepts such operations on objects
        // that allow them.
        when (op.type) {
            1 -> { val rows = rowsOf(op.oid)
                val row = rows.firstOrNull { it.stack == op.stack } ?: rows.first().takeIf { op.stack == ZERO }
                    ?: throw Refused(ERR_NO_OBJECT)
                lines(row.stack, i, row.values) }
            5 -> rowsOf(op.oid).joinToString("") { lines(it.stack, i, it.values) }
            2 -> { val row = rowsOf(op.oid).firstOrNull { it.stack == op.stack } ?: throw Refused(ERR_NO_OBJECT)
                row.values.putAll(op.attrs); "" }
            8 -> cgi(op, signedIn)
            else -> throw Refused(ERR_UNSUPPORTED)
        }
    }

    private fun cgi(op: Op, signedIn: Boolean): String = when (op.oid) {
        "/cgi/getParm" -> "var ee=\"${e.toString(16).padStart(6, '0')}\";\r\nvar nn=\"${n.toString(16)}\";\r\n" +
            "var seq=\"$seq\";\r\n\$.ret=0;\r\n"
        "/cgi/info" -> "var isLogined=${if (signedIn) 1 else 0};\r\n\$.ret=0;\r\n"
        "/cgi/auth" -> {
            // Without a session only the first use may set the password, and only from the factory one.
            if (!signedIn && !firstLogin) throw Refused(ERR_AUTH)
            if (op.attrs["name"] != "admin" || op.attrs["oldPwd"] != password) throw Refused(ERR_PASSWORD)
            val new = op.attrs["pwd"].orEmpty()
            if (new.isEmpty()) throw Refused(ERR_FORMAT)
            password = new; objects.getValue("MULTIMODE")[0].values["webauth_first_login"] = "0"
            "\$.ret=0;\r\n"
        }
        else -> throw Refused(ERR_UNSUPPORTED)
    }

    private fun gdpr(body: String, cookie: String): Reply {
        val fields = body.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val data = fields["data"] ?: return Reply(400, "bad request")
        val signed = fields["sign"]?.let { runCatching { unsign(it) }.getOrNull() }
            ?.split('&')?.filter { '=' in it }?.associate { it.substringBefore('=') to it.substringAfter('=') }
        val login = signed?.containsKey("key") == true
        val keys = if (login) signed!!.getValue("key").toByteArray() to signed["iv"].orEmpty().toByteArray()
            else sessions[cookie] ?: return Reply(403, "no session")
        if (keys.first.size != 16 || keys.second.size != 16) return Reply(403, "bad key")
        fun answer(text: String, setCookie: String? = null) = Reply(200, aes(Cipher.ENCRYPT_MODE, keys,
            text.toByteArray()).let { Base64.getEncoder().encodeToString(it) }, setCookie)
        if (signed == null || signed["s"]?.toLongOrNull() != seq + data.length) return answer("[error]$ERR_SIGN")
        if (signed["h"] != md5("admin$password")) return answer("[error]$ERR_PASSWORD")
        return try {
            val lines = String(aes(Cipher.DECRYPT_MODE, keys, Base64.getDecoder().decode(data))).lines()
            val ops = parse(lines.first().split('&').map { it.toInt() }, lines.drop(1))
            if (login) {
                val op = ops.single()
                if (op.type != 8 || op.oid != "/cgi/login" || op.attrs["username"] != "admin") throw Refused(ERR_FORMAT)
                if (op.attrs["password"] != password) throw Refused(ERR_PASSWORD)
                if (firstLogin) throw Refused(ERR_AUTH)
                val id = "JSESSIONID=" + BigInteger(64, random).toString(16)
                sessions[id] = keys
                answer("\$.ret=0;\r\n[error]0", id)
            } else {
                if (ops.any { it.oid == "/cgi/login" }) throw Refused(ERR_FORMAT)
                answer(run(ops, signedIn = true) + "[error]0")
            }
        } catch (x: Refused) { answer("[error]${x.code}") } catch (x: Exception) { answer("[error]$ERR_FORMAT") }
    }

    /** Raw RSA with its private key, 128 hex digits a block; each block's zero padding is dropped. */
    private fun unsign(hex: String): String {
        require(hex.isNotEmpty() && hex.length % 128 == 0)
        val bytes = hex.chunked(128).flatMap { block ->
            val m = BigInteger(block, 16).also { require(it < n) }.modPow(d, n).toByteArray()
            val fixed = if (m.size >= 64) m.copyOfRange(m.size - 64, m.size) else ByteArray(64 - m.size) + m
            fixed.dropLastWhile { it == 0.toByte() }
        }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    private fun aes(mode: Int, keys: Pair<ByteArray, ByteArray>, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keys.first, "AES"), IvParameterSpec(keys.second))
        }.doFinal(input)

    companion object {
        const val ZERO = "0,0,0,0,0,0"
        const val ERR_FORMAT = 71001
        const val ERR_UNSUPPORTED = 71002
        const val ERR_NO_OBJECT = 71003
        const val ERR_AUTH = 71004
        const val ERR_PASSWORD = 71005
        const val ERR_SIGN = 71006

        private fun row(stack: String, vararg values: Pair<String, String>) = Row(stack, linkedMapOf(*values))
        private fun md5(text: String) =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** As it leaves the factory: password "admin", first login pending, mode AP. */
        fun fresh(address: String = "127.0.0.31") = TpLinkStandIn(address)

        /** Set up before and already in MSSID mode, with [password]. */
        fun inMssid(address: String, password: String) =
            TpLinkStandIn(address, password, firstLogin = false, mode = "MSSID")

        /** Already programmed with these settings (as TpLinkClient.apply writes them), admin [password]. */
        fun holding(address: String, password: String, number: Int, ip: String, ssid2: String,
                    mac: String = "50:C7:BF:0A:80:16") =
            TpLinkStandIn(address, password, firstLogin = false, mode = "MSSID", mac = mac).apply {
                put("LAN_WLAN", 0, "enable" to "1", "autoChannelEnable" to "0", "channel" to "6", "standard" to "n",
                    "X_TP_Bandwidth" to "20M", "SSIDAdvertisementEnabled" to "1")
                put("LAN_WLAN_MULTISSID", 0, "multiSSIDEnable" to "1", "vlanEnabled" to "1")
                put("LAN_WLAN_MSSIDENTRY", 0, "enable" to "1", "SSID" to ssid2, "vlan" to "$number",
                    "beaconType" to "Basic", "basicEncryptionModes" to "None", "basicAuthenticationMode" to "None")
                put("PING_WATCH_DOG", 0, "enable" to "0")
                put("LAN_HOST_CFG", 0, "DHCPServerEnable" to "0", "X_TP_DHCPAuto" to "0")
                put("LAN_IP_INTF", 0, "IPInterfaceIPAddress" to ip, "IPInterfaceSubnetMask" to "255.255.255.0",
                    "IPInterfaceAddressingType" to "Static", "IPInterfaceGateway" to "0.0.0.0")
            }

        /** Another firmware build of the same model (set up, [password]): TpLinkClient must refuse it. */
        fun otherBuild(address: String, password: String = "admin") = TpLinkStandIn(address, password,
            firstLogin = false, softwareVersion = "1.0.2 Build 190527 Rel.33021n")

        /** Another model (set up, [password]). */
        fun otherModel(address: String, password: String = "admin") = TpLinkStandIn(address, password,
            firstLogin = false, modelName = "TL-WA850RE", hardwareVersion = "TL-WA850RE v6 00000006")
    }
}
