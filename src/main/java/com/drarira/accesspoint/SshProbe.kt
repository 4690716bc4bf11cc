/*
 * Runs shell commands on a router over SSH with JSch and interprets their output. Every public
 * function goes through the private query, which opens a password session, runs one exec command,
 * reads all of its output and returns ProbeResult.Connected with that text or ProbeResult.Failed
 * with the error message. identity and inspectDevice turn a Failed result into an exception, then
 * parse a MAC address or board JSON. verify returns Failed instead: it runs one chained command,
 * splits its output on marker lines and checks the sections in a fixed order.
 */
package com.drarira.accesspoint

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import java.util.Properties
import java.util.concurrent.CancellationException

object SshProbe {
    fun connect(host: String, username: String, password: String): ProbeResult = query(host, username, password, "ubus call system board")

    /**
     * Reads eth0's address, then trims and lowercases it, so " AA:BB:CC:DD:EE:FF\n" becomes
     * "aa:bb:cc:dd:ee:ff". It throws if the query fails, if the text is not six colon-separated
     * hex pairs, or if every pair is zero.
     */
    fun identity(host: String, username: String, password: String, port: Int = 22, control: SearchControl? = null): String {
        val result = query(host, username, password, "cat /sys/class/net/eth0/address", port, control)
        if (result is ProbeResult.Failed) { throw IllegalStateException(result.message) }
        val mac = (result as ProbeResult.Connected).summary.trim().lowercase()
        check(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}").matches(mac) && mac != "00:00:00:00:00:00") { "تعذر قراءة هوية ثابتة للجهاز" }
        return mac
    }

    data class Device(val model: String, val board: String, val mac: String, val supported: Boolean)

    /**
     * The MAC is read through a second session only when board_name equals the one supported
     * value. Otherwise model falls back to the reported model, then the board name, then a fixed
     * label, and mac stays empty.
     */
    fun inspectDevice(host: String, username: String, password: String, port: Int = 22, control: SearchControl? = null): Device {
        val info = query(host, username, password, "ubus call system board", port, control)
        if (info is ProbeResult.Failed) { throw IllegalStateException(info.message) }
        val body = (info as ProbeResult.Connected).summary
        val json = org.json.JSONObject(body)
        val board = json.optString("board_name")
        val supported = board == "phicomm,k2p"
        return Device(
            if (supported) "Phicomm K2P" else json.optString("model").ifBlank { board.ifBlank { "جهاز غير معروف" } },
            board,
            if (supported) identity(host, username, password, port, control) else "",
            supported
        )
    }

    /**
     * Always logs in as root at endpoint, which defaults to settings.ip. Every failed check or
     * JSON error inside the try becomes a Failed that carries its message.
     */
    fun verify(
        settings: ApSettings,
        password: String,
        endpoint: String = settings.ip,
        port: Int = 22,
        expectedMac: String? = null,
        requireFirmware: Boolean = false,
        requireBootloader: Boolean = true
    ): ProbeResult {
        // Output sections: MAC, board info, network config, wireless config, bootloader hash followed by boot state.
        val command = "cat /sys/class/net/eth0/address && printf '\\n__AP_VERIFY__\\n' && ubus call system board && printf '\\n__AP_VERIFY__\\n' && ubus call uci get '{\"config\":\"network\"}' && printf '\\n__AP_VERIFY__\\n' && ubus call uci get '{\"config\":\"wireless\"}' && printf '\\n__AP_VERIFY__\\n' && sha256sum /dev/mtd0 && cat /proc/sys/kernel/random/boot_id; cat /root/ap-boot-pending 2>/dev/null || true"
        // The hash command follows a semicolon, so it runs even if the chained part fails. Its own
        // marker makes parts[1] hold only its output.
        val firmwareCommand = if (requireFirmware) command + "; printf '\\n__FIRMWARE_VERIFY__\\n'; ${FirmwarePolicy.hashCommand}" else command
        val result = query(endpoint, "root", password, firmwareCommand, port)
        if (result is ProbeResult.Failed) return result
        return try {
            val parts = (result as ProbeResult.Connected).summary.split("__FIRMWARE_VERIFY__")
            check(!(requireFirmware && (parts.size != 2 || !FirmwarePolicy.matches(parts[1])))) { "لم يتأكد تثبيت سوفت لوجست نت بالأسماء الافتراضية المطلوبة؛ لن يتم احتساب الجهاز" }
            // Four markers give five sections. The last one holds the sha256sum line, then
            // boot_id, then the contents of the pending file if it exists.
            val fields = parts[0].split("__AP_VERIFY__")
            check(fields.size == 5) { "تعذر قراءة بيانات التحقق" }
            // sha256sum prints the hash followed by the device path, so substringBefore(' ') keeps
            // only the hash.
            check(!requireBootloader || fields[4].trim().substringBefore(' ') == BootloaderPolicy.TARGET) { "لم يتأكد محمّل الإقلاع r1337؛ تم إيقاف التسلسل" }
            val bootLines = fields[4].trim().lines()
            check(bootLines.size >= 2) { "تعذر قراءة حالة الإقلاع" }
            // The current boot id and the pending-file text (empty when that file is absent) go to
            // BootloaderPolicy.pendingReboot.
            check(!requireBootloader || !BootloaderPolicy.pendingReboot(bootLines[1].trim(), bootLines.getOrNull(2)?.trim().orEmpty())) { "محمّل الإقلاع مكتوب لكن لم تتم إعادة التشغيل بعد؛ انتظر ثم أعد الفحص" }
            expectedMac?.let { check(fields[0].trim().lowercase() == it) { "هوية الجهاز مختلفة؛ تم إيقاف التسلسل" } }
            // Sections 1 to 3 are the board, network and wireless JSON, in command order.
            val device = fields.drop(1).take(3)
            check(device.size == 3) { "تعذر قراءة إعدادات الأكسس للتحقق" }
            check(org.json.JSONObject(device[0]).optString("board_name") == "phicomm,k2p") { "الجهاز على العنوان الجديد ليس Phicomm K2P" }
            val network = org.json.JSONObject(device[1]).getJSONObject("values")
            check(network.getJSONObject("lan").getString("ipaddr") == settings.ip) { "عنوان إدارة الأكسس غير مطابق" }
            val wireless = org.json.JSONObject(device[2]).getJSONObject("values")
            // Keeps only the wifi-iface sections in ap mode from the uci values object.
            val ifaces = wireless.keys().asSequence()
                .map { wireless.getJSONObject(it) }
                .filter { it.optString(".type") == "wifi-iface" && it.optString("mode") == "ap" }
                .toList()
            // A radio matches when some AP interface on it has the wanted SSID, is not disabled (a
            // missing "disabled" counts as "0") and uses the network named by settings.number. The
            // radio section itself must also not be disabled.
            fun matches(radio: String, ssid: String): Boolean {
                val enabled = ifaces.any {
                    it.optString("device") == radio &&
                        it.optString("ssid") == ssid &&
                        it.optString("disabled", "0") == "0" &&
                        it.optString("network") == settings.number.toString()
                }
                return enabled && wireless.getJSONObject(radio).optString("disabled", "0") == "0"
            }
            // radio1 is checked against the 5 GHz SSID first, then radio0 against the 2.4 GHz one.
            check(matches("radio1", settings.ssid5)) { "اسم بث 5 GHz أو تفعيله أو ربطه بالواجهة غير مطابق" }
            check(matches("radio0", settings.ssid2)) { "اسم بث 2.4 GHz أو تفعيله أو ربطه بالواجهة غير مطابق" }
            ProbeResult.Connected(
                if (requireBootloader) "تم التحقق: محمّل الإقلاع r1337 وعنوان IP وأسماء البث مطابقة والإذاعتان مفعّلتان"
                else "تم التحقق من عنوان IP وأسماء البث؛ لم يُطلب تحديث محمّل الإقلاع"
            )
        } catch (exception: Exception) {
            ProbeResult.Failed(exception.message ?: "تعذر التحقق")
        }
    }

    private fun query(host: String, username: String, password: String, command: String, port: Int = 22, control: SearchControl? = null): ProbeResult =
        try {
            // Host and username are trimmed, but the password is used as given.
            val session = JSch().getSession(username.trim(), host.trim(), port)
            session.setConfig(Properties().apply {
                put("StrictHostKeyChecking", "no")
                put("PreferredAuthentications", "password,keyboard-interactive")
            })
            session.setPassword(password)
            // A 15 s socket timeout applies, separate from the 8 s session connect and the 5 s
            // channel connect below.
            session.timeout = 15_000
            try {
                // The session is attached to control before connecting, and checkActive runs
                // before and after the handshake. The finally block detaches it whatever the
                // outcome.
                control?.attach(session)
                control?.checkActive()
                session.connect(8_000)
                control?.checkActive()
                val channel = session.openChannel("exec") as ChannelExec
                channel.setCommand(command)
                // The stream is taken before channel.connect so no early output is missed.
                // readText blocks until the remote command closes its output.
                val output = channel.inputStream.bufferedReader().use {
                    channel.connect(5_000)
                    it.readText().trim()
                }
                check(output.isNotEmpty()) { "لم تصل بيانات من الأكسس" }
                channel.disconnect()
                session.disconnect()
                ProbeResult.Connected(output.ifBlank { "تم الاتصال عبر SSH" })
            } finally {
                session.disconnect()
                control?.detach(session)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation propagates instead of becoming a Failed result.
            throw cancelled
        } catch (exception: Exception) {
            ProbeResult.Failed(exception.message ?: "تعذر الاتصال بالأكسس")
        }
}
