/*
 * Drives an access point's web interface over plain HTTP: a client logs in, reads configuration
 * objects as rows, and pushes a full VLAN Multi-SSID setup in one batched, encrypted request. http
 * carries every request and keeps the session cookie. plain posts unencrypted packets to /cgi,
 * while call and encrypted wrap packets in AES with an RSA-computed signature and post them to
 * /cgi_gdpr. login must run first, because it loads the modulus, exponent and seq and sets the
 * hash that encrypted needs. apply saves the current rows to a backup file, then queues writes and
 * sends them together, and verify rereads the same objects to confirm them.
 */
package com.drarira.accesspoint

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds per-session state: seq, cookie, modulus, exponent and hash start as placeholders and are
 * filled by http and login, while key and iv are made once per instance and reused for every
 * encrypted call.
 */
class TpLinkClient(private val host: String, private val port: Int = 80, private val context: Context? = null) {
    /**
     * One object instance from a response: stack is the comma-separated index list from its
     * bracketed header, and values holds its name=value lines in response order.
     */
    data class Row(val stack: String, val values: Map<String, String>)
    private var seq = 0L
    private var cookie = ""
    private var modulus: BigInteger = BigInteger.ONE
    private var exponent: BigInteger = BigInteger.ONE
    private val random = SecureRandom()
    /**
     * Sixteen random ASCII digits, so key and iv are also printable strings that can go into the
     * signed message as String(key) and String(iv).
     */
    private val key = ByteArray(16) { ('0'.code + random.nextInt(10)).toByte() }
    private val iv = ByteArray(16) { ('0'.code + random.nextInt(10)).toByte() }
    private var hash = ""

    private fun http(path: String, body: String? = null): String {
        // The host must be only digits and dots; the network match below compares it with
        // interface addresses by the text before the last dot.
        require(Regex("[0-9.]+").matches(host))
        val url = URL("http://$host:$port$path")
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Route through the Wi-Fi network whose subnet contains the device, if any.
        val connection = (manager?.allNetworks?.firstOrNull { n ->
            val capabilities = manager.getNetworkCapabilities(n)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                manager.getLinkProperties(n)?.linkAddresses?.any {
                    it.address.hostAddress?.substringBeforeLast('.') == host.substringBeforeLast('.')
                } == true
        }?.openConnection(url, Proxy.NO_PROXY) ?: url.openConnection(Proxy.NO_PROXY)) as HttpURLConnection
        try {
            // Redirects are not followed, so a redirect fails the 200 check below instead of being
            // read.
            connection.connectTimeout = 4000; connection.readTimeout = 15000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Referer", "http://$host/")
            connection.setRequestProperty("Cookie", cookie)
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "text/plain")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            check(connection.responseCode == 200) { "TP-Link: HTTP ${connection.responseCode}" }
            // Only the part before the first ';' is kept and sent as Cookie on later requests;
            // with no Set-Cookie header the previous value stays.
            connection.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }

    /**
     * Fetches the root page and reports whether it holds either model marker; login refuses to go
     * on otherwise.
     */
    fun detected(): Boolean {
        val response = http("/")
        return response.contains("modelName=\"TL-WA801N\"") ||
            response.contains("TP-Link Wireless N Access Point WA801N")
    }
    /**
     * Builds one block: a bracketed header with oid, stack and six zeros, then depth and the value
     * count, then one CRLF-terminated name=value line per entry. For oid X, the all-zero stack and
     * {a=1} the result is [X#0,0,0,0,0,0#0,0,0,0,0,0]0,1 then a=1. Line breaks are refused because
     * each line is a separate field.
     */
    private fun packet(oid: String, stack: String, values: Map<String, String>, depth: Int = 0): String {
        require(values.all { (name, value) -> "\n" !in name && "\n" !in value && '\r' !in value })
        return "[$oid#$stack#0,0,0,0,0,0]$depth,${values.size}\r\n" + values.entries.joinToString("") {
            "${it.key}=${it.value}\r\n"
        }
    }
    /**
     * Accepts a response only when its [error] code is exactly 0 and no $.ret= value starts with 1
     * to 9; a missing code also fails.
     */
    private fun checked(response: String): String {
        val code = Regex("\\[error]([0-9]+)").find(response)?.groupValues?.get(1)
        check(code == "0" && !Regex("\\\$\\.ret=[1-9]").containsMatchIn(response)) { "فشل طلب TP-Link: ${code ?: "استجابة غير صالحة"}" }
        return response
    }
    /**
     * Sends an unencrypted packet with the all-zero stack to /cgi?type; login uses it before the
     * encryption values exist.
     */
    private fun plain(type: Int, oid: String, values: Map<String, String> = emptyMap()): String =
        checked(http("/cgi?$type", packet(oid, "0,0,0,0,0,0", values)))

    fun login(password: String, initialize: Boolean = false) {
        check(detected()) { "الجهاز ليس TL-WA801N" }
        val info = plain(1, "IGD_DEV_INFO")
        check(info.contains("modelName=TL-WA801N") &&
            info.contains("hardwareVersion=TL-WA801N v6 ") &&
            info.contains("Build 200116")) { "إصدار الجهاز غير مدعوم؛ لم تتغير كلمة المرور" }
        val multimode = plain(1, "MULTIMODE")
        // A device still waiting for its first password is only set up when initialize is true, by
        // changing it from the default admin password.
        if (multimode.contains("webauth_first_login=1")) {
            check(initialize) { "الجهاز يحتاج إنشاء كلمة مرور؛ استخدم البحث عن أكسس جديد" }
            plain(8, "/cgi/auth", mapOf("name" to "admin", "oldPwd" to "admin", "pwd" to password))
        }
        val parm = plain(8, "/cgi/getParm")
        // Takes the hex token after the name, optionally after var and inside quotes; for
        // nn="C1A3" it yields C1A3, and a missing field throws.
        fun value(name: String) = Regex("(?:var )?$name\\s*=\\s*[\"']?([a-fA-F0-9]+)").find(parm)?.groupValues?.get(1)
            ?: error("تعذر قراءة تشفير TP-Link")
        modulus = BigInteger(value("nn"), 16); exponent = BigInteger(value("ee"), 16)
        seq = value("seq").toLong()
        hash = MessageDigest.getInstance("MD5").digest("admin$password".toByteArray()).joinToString("") { "%02x".format(it) }
        // login = true makes encrypted place the key and iv in the signed message; in this file
        // only this call does so.
        call(8, "/cgi/login", attrs = mapOf("username" to "admin", "password" to password), login = true)
        http("/"); plain(8, "/cgi/info")
        // This reread goes through the encrypted channel, so passing it also shows the new session
        // works.
        val current = read("IGD_DEV_INFO", false).single().values
        check(current["modelName"] == "TL-WA801N" &&
            current["hardwareVersion"]?.startsWith("TL-WA801N v6 ") == true &&
            current["softwareVersion"]?.contains("Build 200116") == true) {
            "إصدار TP-Link غير مدعوم بعد؛ لم تتم البرمجة"
        }
    }
    /**
     * Puts the type number on its own line before the packet and sends it encrypted; set, read and
     * through it identity all go through here.
     */
    fun call(type: Int, oid: String, stack: String = "0,0,0,0,0,0",
             attrs: Map<String, String> = emptyMap(), login: Boolean = false): String =
        encrypted("$type\r\n" + packet(oid, stack, attrs), login)
    private fun encrypted(payload: String, login: Boolean = false): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(this@TpLinkClient.iv))
        }
        val data = Base64.encodeToString(cipher.doFinal(payload.toByteArray()), Base64.NO_WRAP)
        val signedMessage = buildString {
            if (login) append("key=${String(key)}&iv=${String(iv)}&")
            // s is seq plus the Base64 length: with seq 1000 and 44 characters of data, s=1044.
            append("h=$hash&s=${seq + data.length}")
        }
        // RSA-encrypt the signature in 64-byte blocks, each as 128 hex digits.
        val signature = signedMessage.chunked(64).joinToString("") {
            // Each chunk of up to 64 bytes is zero-padded on the right to 64 bytes and raised to
            // exponent mod modulus with no padding scheme. The result is left-padded to 128 hex
            // digits, so every block has a fixed width.
            BigInteger(1, it.toByteArray().copyOf(64)).modPow(exponent, modulus).toString(16).padStart(128, '0')
        }
        val response = http("/cgi_gdpr", "sign=$signature\r\ndata=$data\r\n")
        // The same key and iv decrypt the Base64 response, and a bad status, bad padding or
        // nonzero error code throws.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val decoded = String(cipher.doFinal(Base64.decode(response, Base64.DEFAULT)))
        return checked(decoded)
    }
    /**
     * Parses a type 5 response in list mode or a type 1 response otherwise into Rows; lines before
     * the first header are skipped.
     */
    fun read(oid: String, list: Boolean = true): List<Row> {
        val rows = mutableListOf<Row>(); var stack = ""; var values = linkedMapOf<String, String>()
        for (line in call(if (list) 5 else 1, oid).lines()) {
            // A row is stored only when the next header arrives; a trailing line such as [error]0
            // flushes the last row and, having no numeric stack, stops further collection.
            if (line.startsWith("[")) { if (stack.isNotEmpty()) rows.add(Row(stack, values))
                stack = Regex("^\\[([0-9,]+)]").find(line)?.groupValues?.get(1) ?: ""; values = linkedMapOf(); continue }
            if (stack.isNotEmpty() && '=' in line) values[line.substringBefore('=')] = line.substringAfter('=')
        }
        return rows
    }
    /**
     * Returns the single LAN interface MAC in lowercase and throws unless it is six
     * colon-separated hex pairs; apply and verify compare it with the expected mac.
     */
    fun identity(): String = read("LAN_IP_INTF").single().values
        .getValue("X_TP_MACAddress").lowercase().also { check(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}").matches(it)) }
    fun set(oid: String, row: Row, values: Map<String, String>) = call(2, oid, row.stack, values).let { Unit }
    fun apply(settings: ApSettings, mac: String, context: Context, password: String,
              required: Set<String>, progress: (String) -> Unit): String {
        // Settings must validate and the device must still report the same MAC before the license
        // check.
        require(settings.error() == null); check(identity() == mac) { "تغيرت هوية الجهاز" }
        val license = LicenseStore.get(context); license.checkAccess(mac, required)
        val multimode = read("MULTIMODE", false).single()
        check(multimode.values["mode"] in listOf("AP", "MSSID")) { "وضع التشغيل غير مدعوم لهذه البرمجة" }
        // Snapshot of every object apply touches; the three single-instance objects use the
        // non-list read.
        val before = listOf("IGD_DEV_INFO", "MULTIMODE", "LAN_IP_INTF", "LAN_HOST_CFG",
            "LAN_WLAN", "LAN_WLAN_MULTISSID", "LAN_WLAN_MSSIDENTRY", "PING_WATCH_DOG")
            .associateWith { read(it, it !in listOf("IGD_DEV_INFO", "MULTIMODE", "PING_WATCH_DOG")) }
        val backup = File(context.noBackupFilesDir, "tplink-backups/${mac.replace(':', '-')}-${System.currentTimeMillis()}.txt")
        // mkdirs returns false when the folder already exists, so an existing directory is also
        // accepted.
        check(backup.parentFile!!.mkdirs() || backup.parentFile!!.isDirectory)
        backup.outputStream().use { file ->
            file.write(before.toString().toByteArray()); file.fd.sync()
        }
        val wifi = before.getValue("LAN_WLAN").first { it.values["X_TP_Band"] == "2.4GHz" }
        val multiSsid = before.getValue("LAN_WLAN_MULTISSID").first { it.stack == wifi.stack }
        val entries = before.getValue("LAN_WLAN_MSSIDENTRY").filter { it.stack.startsWith("1,1,") }
        // Exactly four entries starting with 1,1, and one interface and host row are required,
        // otherwise nothing is written.
        check(entries.size == 4 && before.getValue("LAN_IP_INTF").size == 1 &&
            before.getValue("LAN_HOST_CFG").size == 1)
        // The license is reserved only after every check passes and before the first write.
        license.reserve(mac, required)
        // Switching mode is a separate step: apply returns after asking for MSSID, and the user
        // calls it again once the device is back, when the writes below run.
        if (multimode.values["mode"] != "MSSID") {
            progress("تجهيز وضع Multi-SSID للفيلان؛ قد يعيد الجهاز تشغيله")
            set("MULTIMODE", multimode, mapOf("mode" to "MSSID"))
            return "تم طلب وضع Multi-SSID. انتظر عودة الجهاز ثم اتصل واضغط حفظ مرة أخرى لإكمال الإعدادات."
        }
        // A changed password is set using the current one, then login runs again so that hash and
        // seq match the new session.
        if (password != settings.password) {
            call(8, "/cgi/auth", attrs = mapOf("name" to "admin", "oldPwd" to password, "pwd" to settings.password))
            login(settings.password, false)
        }
        data class Write(val oid: String, val row: Row, val values: Map<String, String>)
        val writes = mutableListOf<Write>()
        fun queue(oid: String, row: Row, values: Map<String, String>) { writes.add(Write(oid, row, values)) }
        queue("LAN_WLAN", wifi, mapOf("enable" to "1", "autoChannelEnable" to "0",
              "channel" to "6", "standard" to "n", "X_TP_Bandwidth" to "20M",
              "SSIDAdvertisementEnabled" to "1"))
        queue("LAN_WLAN_MULTISSID", multiSsid, mapOf("multiSSIDEnable" to "1", "vlanEnabled" to "1"))
        // Only the first entry becomes an open SSID on VLAN settings.number; the other three are
        // disabled, which verify checks by counting exactly one enabled entry.
        entries.forEachIndexed { i, row -> queue("LAN_WLAN_MSSIDENTRY", row,
            if (i == 0) mapOf("enable" to "1", "SSID" to settings.ssid2,
                "SSIDAdvertisementEnable" to "1", "vlan" to "${settings.number}",
                "beaconType" to "Basic", "basicEncryptionModes" to "None",
                "basicAuthenticationMode" to "None") else mapOf("enable" to "0")) }
        queue("PING_WATCH_DOG", before.getValue("PING_WATCH_DOG").single(), mapOf("enable" to "0"))
        queue("LAN_HOST_CFG", before.getValue("LAN_HOST_CFG").single(),
            mapOf("DHCPServerEnable" to "0", "X_TP_DHCPAuto" to "0"))
        queue("LAN_IP_INTF", before.getValue("LAN_IP_INTF").single(),
            mapOf("IPInterfaceIPAddress" to settings.ip, "IPInterfaceSubnetMask" to "255.255.255.0",
                "IPInterfaceAddressingType" to "Static", "IPInterfaceGateway" to "0.0.0.0"))
        progress("إرسال إعدادات الجهاز كاملة؛ قد ينقطع الاتصال أثناء التطبيق")
        // One 2 per queued write joined by &: nine writes give 2&2&2&2&2&2&2&2&2, and each
        // packet's depth is its index from 0 to 8.
        val head = writes.joinToString("&") { "2" }
        val body = writes.mapIndexed { index, w -> packet(w.oid, w.row.stack, w.values, index) }
        encrypted(head + "\r\n" + body.joinToString(""))
        return "تم إرسال الإعدادات. اتصل بعنوان ${settings.ip} للتحقق. النسخة الاحتياطية: $backup"
    }

    /**
     * Rereads each object apply wrote and throws at the first value that differs.
     */
    fun verify(settings: ApSettings, mac: String) {
        check(identity() == mac)
        check(read("MULTIMODE", false).single().values["mode"] == "MSSID")
        val interfaceRow = read("LAN_IP_INTF").single().values
        check(interfaceRow["IPInterfaceIPAddress"] == settings.ip &&
            interfaceRow["IPInterfaceAddressingType"] == "Static" &&
            interfaceRow["IPInterfaceSubnetMask"] == "255.255.255.0")
        val wifi = read("LAN_WLAN").first { it.values["X_TP_Band"] == "2.4GHz" }.values
        check(wifi["enable"] == "1" && wifi["X_TP_Bandwidth"] == "20M" &&
            wifi["channel"] == "6" && wifi["standard"] == "n" && wifi["autoChannelEnable"] == "0")
        check(read("LAN_WLAN_MULTISSID").first().values["vlanEnabled"] == "1")
        check(read("LAN_HOST_CFG").single().values["DHCPServerEnable"] == "0")
        check(read("PING_WATCH_DOG", false).single().values["enable"] == "0")
        val entries = read("LAN_WLAN_MSSIDENTRY").filter { it.stack.startsWith("1,1,") }
        check(entries.count { it.values["enable"] == "1" } == 1)
        // With the count above, this requires the enabled entry to be the first one in response
        // order.
        val ssid = entries.first().values
        check(ssid["enable"] == "1" && ssid["SSID"] == settings.ssid2 && ssid["vlan"] == "${settings.number}" &&
            ssid["beaconType"] == "Basic" && ssid["basicEncryptionModes"] == "None")
    }
}
