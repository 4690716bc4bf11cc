/*
 * Runs RouterOS commands over SSH on a MikroTik router and tunnels connections through it. Every
 * public call goes through session, which validates the login, connects, runs one block and always
 * disconnects. command runs one exec channel per call and fails on a nonzero exit or RouterOS
 * error text. enableAccess turns on SSH forwarding and then calls inspect in a new session.
 * through keeps a local forward to a target open while its block runs.
 */
package com.drarira.accesspoint

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream

object MikrotikClient {
    /**
     * control is attached before connecting, checked through checkActive after connecting and
     * before block runs, and detached after disconnect, even when something fails.
     */
    private fun <T> session(
        login: RouterLogin,
        control: SearchControl? = null,
        block: (Session) -> T,
    ): T {
        login.validate()
        val session = JSch().getSession(login.username.trim(), login.host.trim(), login.port)
        try {
            control?.attach(session)
            session.setPassword(login.password)
            session.setConfig("StrictHostKeyChecking", "no")
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            // Socket reads time out after 15 s, while the connect step gets 8 s.
            session.setTimeout(15_000)
            session.connect(8_000)
            control?.checkActive()
            return block(session)
        } finally {
            session.disconnect()
            control?.detach(session)
        }
    }

    /**
     * Stdout and stderr share one buffer, so RouterOS error messages end up in text and the check
     * below catches them.
     */
    private fun command(session: Session, command: String): String {
        val channel = session.openChannel("exec") as ChannelExec
        try {
            val output = ByteArrayOutputStream()
            channel.setCommand(command)
            channel.setInputStream(null)
            channel.setOutputStream(output)
            channel.setErrStream(output)
            channel.connect(5_000)
            // Polls every 50 ms until the channel closes, and throws once 20 s (20,000,000,000 ns)
            // have passed.
            val deadline = System.nanoTime() + 20_000_000_000L
            while (!channel.isClosed) {
                check(System.nanoTime() < deadline) { "انتهت مهلة استجابة الميكروتك" }
                Thread.sleep(50)
            }
            val text = output.toString("UTF-8").trim()
            check(channel.exitStatus == 0 && !text.contains("bad command name") && !text.contains("syntax error") &&
                !text.contains("not enough permissions")) { "تعذر قراءة إعدادات الميكروتك: $text" }
            return text
        } finally {
            channel.disconnect()
        }
    }

    /**
     * One command prints identity, version and the forwarding setting, then marker lines before
     * the interface names and the terse address list. Splitting on both markers must give exactly
     * three parts.
     */
    fun inspect(login: RouterLogin): RouterInfo = session(login) { connection ->
        val parts = command(connection,
            ":put [/system identity get name]; " +
            ":put [/system resource get version]; " +
            ":put [/ip ssh get forwarding-enabled]; " +
            ":put \"__INTERFACES__\"; " +
            ":foreach i in=[/interface find] do={:put [/interface get \$i name]}; " +
            ":put \"__ADDRESSES__\"; " +
            "/ip address print terse").split("__INTERFACES__", "__ADDRESSES__")
        check(parts.size == 3) { "لم تصل معلومات RouterOS المتوقعة" }

        val identity = parts[0].lines().map(String::trim).filter(String::isNotEmpty)
        // identity holds name, version and forwarding value. The first two make the summary
        // header, and a last value of local or both marks the tunnel as enabled.
        RouterInfo(
            summary = identity.take(2).joinToString(" · ") + "\n" + parts[2].trim(),
            interfaces = parts[1].lines().map(String::trim).filter(String::isNotEmpty),
            tunnelEnabled = identity.lastOrNull() in listOf("local", "both"),
        )
    }

    fun enableAccess(login: RouterLogin): RouterInfo {
        session(login) { connection ->
            val current = command(connection, ":put [/ip ssh get forwarding-enabled]").trim()
            // Adds local forwarding and keeps any remote forwarding: no becomes local and remote
            // becomes both. Unknown values abort without any change.
            val target = when (current) {
                "no" -> "local"
                "remote" -> "both"
                "local", "both" -> current
                else -> error("تعذر تحديد إعداد SSH الحالي؛ لم يتم تغييره")
            }
            if (target != current) command(connection, "/ip ssh set forwarding-enabled=$target")
            // Reads the setting again to confirm that the change took effect.
            check(command(connection, ":put [/ip ssh get forwarding-enabled]").trim() in listOf("local", "both")) {
                "لم يتم تفعيل الاتصال بالأكسسات؛ تحقق من صلاحيات المستخدم"
            }
        }
        return inspect(login)
    }

    fun addresses(login: RouterLogin, interfaceName: String): List<String> = session(login) { connection ->
        require(interfaceName.matches(Regex("[A-Za-z0-9_. -]+"))) { "أدخل عنوان الأكسس يدوياً لهذا المنفذ" }
        val output = command(connection,
            ":foreach i in=[/ip arp find where interface=\"$interfaceName\"] do={:put [/ip arp get \$i address]}")
        output.lines()
            .map(String::trim)
            .filter { it.matches(Regex("([0-9]{1,3}\\.){3}[0-9]{1,3}")) }
            .distinct()
    }

    fun <T> through(
        login: RouterLogin,
        target: String,
        targetPort: Int = 22,
        control: SearchControl? = null,
        block: (Int) -> T,
    ): T = session(login, control) { connection ->
        val localPort = connection.setPortForwardingL("127.0.0.1", 0, target, targetPort)
        try {
            block(localPort)
        } finally {
            connection.delPortForwardingL("127.0.0.1", localPort)
        }
    }
}
