// Stand-in for a MikroTik RouterOS router reached over SSH: the router that MikrotikClient and DeviceHint
// talk to (RouterOS console commands over exec channels, direct-tcpip port forwarding into its LAN).
// Test code only. It keeps its own state and plays the LAN between the router and its access points:
// a forwarded connection never leaves the loopback interface, it goes to the device stand-in
// (LanDevice) that holds the requested address now.
package com.drarira.accesspoint.stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.sshd.client.future.DefaultOpenFuture
import org.apache.sshd.client.future.OpenFuture
import org.apache.sshd.common.NamedResource
import org.apache.sshd.common.channel.ChannelFactory
import org.apache.sshd.common.channel.exception.SshChannelOpenException
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.channel.ChannelSessionFactory
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.forward.AgentForwardingFilter
import org.apache.sshd.server.forward.ForwardingFilter
import org.apache.sshd.server.forward.TcpForwardingFilter
import org.apache.sshd.server.forward.TcpipServerChannel
import org.apache.sshd.server.forward.X11ForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

class MikrotikRouterStandIn(
    val user: String,
    val password: String,
    forwarding: String = "no",
    val identity: String = "MikroTik",
    val version: String = "7.16.2 (stable)",
    val interfaces: List<String> = listOf("ether1", "ether2", "ether3", "bridge"),
    /** `/ip address` entries: address with prefix to interface name. */
    val addresses: List<Pair<String, String>> = listOf("192.168.88.1/24" to "bridge"),
) : AutoCloseable {
    private class Attached(val iface: String, val device: LanDevice?, val address: String?) {
        val current: String? get() = device?.lanAddress ?: address
    }

    private class RosError(message: String) : Exception(message)

    private val lan = CopyOnWriteArrayList<Attached>()
    private var server: SshServer? = null

    /** `/ip ssh forwarding-enabled`: no, local, remote or both. */
    @Volatile var forwarding: String = forwarding
        set(value) { require(value in FORWARDING) { "forwarding-enabled: $value" }; field = value }

    /** Commands received over exec, in order (useful to see what a run asked of the router). */
    val commands = CopyOnWriteArrayList<String>()

    val port: Int get() = checkNotNull(server) { "not started" }.port

    init { this.forwarding = forwarding }

    fun attach(interfaceName: String, device: LanDevice) = apply {
        require(interfaceName in interfaces) { "no interface $interfaceName" }
        lan += Attached(interfaceName, device, null)
    }

    /** A plain ARP entry (an address with no device behind it). */
    fun addArp(interfaceName: String, address: String) = apply {
        require(interfaceName in interfaces) { "no interface $interfaceName" }
        lan += Attached(interfaceName, null, address)
    }

    fun detach(device: LanDevice) { lan.removeIf { it.device === device } }

    fun start(): MikrotikRouterStandIn = apply {
        val sshd = SshServer.setUpDefaultServer()
        sshd.host = "127.0.0.1"
        sshd.port = 0
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider() // no path: the key stays in memory
        // Only password login is offered here, whereas a real RouterOS router also accepts
        // public-key login for users with imported keys.
        sshd.userAuthFactories = listOf(UserAuthPasswordFactory.INSTANCE)
        sshd.setPasswordAuthenticator { u, p, _ -> u == user && p == password }
        // Only exec requests are served. With no shell factory set, a request for an interactive
        // session is not answered, whereas RouterOS opens its console there.
        sshd.setCommandFactory { _, command -> Exec(command) }
        sshd.channelFactories = listOf(ChannelSessionFactory.INSTANCE, DirectTcpip())
        // Second line of defence: whatever reaches the connector must be a loopback endpoint.
        sshd.forwardingFilter = ForwardingFilter.asForwardingFilter(
            AgentForwardingFilter.of(false), X11ForwardingFilter.of(false),
            object : TcpForwardingFilter {
                // Remote (listening) forwarding is refused whatever forwarding holds, while
                // RouterOS allows it when forwarding-enabled is remote or both.
                override fun canListen(address: org.apache.sshd.common.util.net.SshdSocketAddress, session: Session) = false
                override fun canConnect(
                    type: TcpForwardingFilter.Type,
                    address: org.apache.sshd.common.util.net.SshdSocketAddress,
                    session: Session,
                ) = type == TcpForwardingFilter.Type.Direct && address.hostName == "127.0.0.1"
            })
        sshd.start()
        server = sshd
    }

    override fun close() {
        server?.stop(true)
        server = null
    }

    // ---- the LAN ----

    private fun arp(iface: String) = lan.filter { it.iface == iface }.mapNotNull { it.current }

    /** The loopback endpoint for [address]:[port], looked up now; null when nothing answers there. */
    private fun route(address: String, port: Int): InetSocketAddress? =
        lan.firstOrNull { it.device != null && it.device.lanAddress == address }?.device?.endpoint(port)
            ?.takeIf { it.address?.isLoopbackAddress == true }

    private inner class DirectTcpip : ChannelFactory {
        override fun getName() = "direct-tcpip"
        override fun createChannel(session: Session) = Tunnel()
    }

    private inner class Tunnel : TcpipServerChannel(TcpForwardingFilter.Type.Direct, null) {
        override fun doInit(buffer: Buffer): OpenFuture {
            val host = buffer.string
            val port = buffer.int
            val origin = buffer.string
            val originPort = buffer.int
            // Only an address held now by an attached device leads anywhere, so plain ARP entries
            // and other hosts are refused. A real router connects to any host it can route to.
            val target = if (forwarding == "local" || forwarding == "both") route(host, port) else null
            if (target == null) {
                val denied = DefaultOpenFuture(this, Any())
                denied.setException(SshChannelOpenException(channelId, 1, // SSH_OPEN_ADMINISTRATIVELY_PROHIBITED
                    if (forwarding == "local" || forwarding == "both") "no route to $host:$port"
                    else "forwarding disabled"))
                close(true)
                return denied
            }
            val mapped = ByteArrayBuffer()
            mapped.putString(target.address.hostAddress)
            mapped.putInt(target.port.toLong())
            mapped.putString(origin)
            mapped.putInt(originPort.toLong())
            return super.doInit(mapped)
        }
    }

    // ---- the console ----

    private inner class Exec(private val script: String) : Command {
        private var out: OutputStream? = null
        private var exit: ExitCallback? = null
        override fun setInputStream(`in`: InputStream?) {}
        override fun setOutputStream(out: OutputStream?) { this.out = out }
        override fun setErrorStream(err: OutputStream?) {}
        override fun setExitCallback(callback: ExitCallback?) { exit = callback }
        override fun destroy(channel: ChannelSession?) {}
        override fun start(channel: ChannelSession?, env: Environment?) {
            commands += script
            Thread {
                val text = StringBuilder()
                val status = try { Console(text).run(script); 0 } catch (e: Exception) {
                    text.append(if (e is RosError) e.message else "syntax error (line 1 column 1)").append("\r\n"); 1
                }
                runCatching { out?.apply { write(text.toString().toByteArray()); flush() } }
                exit?.onExit(status)
            }.apply { isDaemon = true }.start()
        }
    }

    /** A small RouterOS script interpreter over this router's state. */
    private inner class Console(private val out: StringBuilder) {
        private val vars = HashMap<String, String>()

        fun run(script: String) = split(script, ';').forEach { statement(it.trim()) }

        private fun statement(text: String) {
            if (text.isEmpty()) return
            val words = words(text)
            when (words[0]) {
                ":put" -> out.append(value(words.drop(1).joinToString(" "))).append("\r\n")
                ":foreach" -> {
                    val name = words.getOrNull(1) ?: fail(text)
                    val items = words.getOrNull(2)?.takeIf { it.startsWith("in=") }?.let { value(it.substring(3)) } ?: fail(text)
                    val body = words.getOrNull(3)?.takeIf { it.startsWith("do={") && it.endsWith("}") } ?: fail(text)
                    for (item in items.split(';').filter(String::isNotEmpty)) {
                        vars[name] = item
                        run(body.substring(4, body.length - 1))
                    }
                }
                else -> if (words[0].startsWith("/")) command(words).takeIf { it.isNotEmpty() }?.let { out.append(it).append("\r\n") }
                    else fail(text)
            }
        }

        private fun fail(word: String): Nothing = throw RosError("bad command name ${word.substringBefore(' ')} (line 1 column 1)")

        private fun value(text: String): String = when {
            // Only the \" escape is undone inside strings, whereas RouterOS also understands
            // escapes such as \n and \t.
            text.startsWith("\"") && text.endsWith("\"") && text.length >= 2 -> text.substring(1, text.length - 1).replace("\\\"", "\"")
            text.startsWith("[") && text.endsWith("]") -> command(words(text.substring(1, text.length - 1).trim()))
            text.startsWith("$") -> vars[text.substring(1)] ?: ""
            else -> text
        }

        /** `/menu path verb args`: verbs find, get, set, print. Items are (id, properties). */
        private fun command(words: List<String>): String {
            val verbAt = words.indexOfFirst { it in VERBS }
            if (verbAt < 0) fail(words.last().removePrefix("/"))
            val path = words.take(verbAt).joinToString(" ")
            val args = words.drop(verbAt + 1).map(::value)
            // Rows hold only the fields read here. /system resource gives just version, and /ip
            // arp entries give just address and interface. RouterOS also reports uptime, memory
            // and the like, and a MAC address for each ARP entry.
            val rows: List<Map<String, String>> = when (path) {
                "/system identity" -> listOf(mapOf("name" to identity))
                "/system resource" -> listOf(mapOf("version" to version))
                "/ip ssh" -> listOf(mapOf("forwarding-enabled" to forwarding))
                "/interface" -> interfaces.map { mapOf("name" to it) }
                "/ip address" -> addresses.map { (a, i) -> mapOf("address" to a, "network" to network(a), "interface" to i) }
                "/ip arp" -> interfaces.flatMap { i -> arp(i).map { mapOf("address" to it, "interface" to i) } }
                else -> fail(words.getOrElse(verbAt - 1) { words[0] }.removePrefix("/"))
            }
            val single = path in SINGLETONS
            // An id *N is just row N counting from 1 (e.g. *A is the tenth row), so it shifts when
            // an earlier row goes. RouterOS ids are internal and stay with their item.
            fun item(id: String) = rows.getOrNull((id.removePrefix("*").toIntOrNull(16) ?: 0) - 1) ?: throw RosError("no such item")
            // print writes " N   key=value" per row here. A real router lays it out differently,
            // e.g. "name: MikroTik" for /system identity. Only /ip ssh can be set here, while
            // RouterOS lets other menus be set too, such as the /system identity name.
            return when (words[verbAt]) {
                "find" -> {
                    val conditions = if (args.firstOrNull() == "where") args.drop(1) else args
                    rows.indices.filter { n -> conditions.all { c ->
                        val (k, v) = c.split("=", limit = 2).let { it[0] to value(it.getOrElse(1) { "" }) }
                        rows[n][k] == v
                    } }.joinToString(";") { "*" + Integer.toHexString(it + 1).uppercase() }
                }
                "get" -> {
                    val row = if (single) rows[0] else item(args.getOrNull(0) ?: throw RosError("expected item"))
                    val key = args.getOrNull(if (single) 0 else 1) ?: throw RosError("expected value-name")
                    row[key] ?: throw RosError("input does not match any value of value-name")
                }
                "set" -> {
                    if (path != "/ip ssh") throw RosError("not enough permissions")
                    for (a in args) {
                        val (k, v) = a.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                        if (k != "forwarding-enabled") throw RosError("expected end of command")
                        if (v !in FORWARDING) throw RosError("value of forwarding-enabled must be one of ${FORWARDING.joinToString()}")
                        forwarding = v
                    }
                    ""
                }
                else -> rows.withIndex().joinToString("\r\n") { (n, row) ->
                    " $n   " + row.entries.joinToString(" ") { "${it.key}=${it.value}" }
                }
            }
        }
    }

    private companion object {
        val FORWARDING = listOf("no", "local", "remote", "both")
        val VERBS = setOf("find", "get", "set", "print")
        val SINGLETONS = setOf("/system identity", "/system resource", "/ip ssh")

        fun network(address: String): String {
            val (ip, bits) = address.split("/").let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 32) }
            val value = ip.split(".").fold(0L) { acc, p -> acc * 256 + p.toLong() }
            val masked = value and (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            return (3 downTo 0).joinToString(".") { ((masked shr (it * 8)) and 255).toString() }
        }

        /** Splits on [sep] outside quotes, brackets and braces. */
        fun split(text: String, sep: Char): List<String> {
            val parts = mutableListOf<String>()
            var depth = 0
            var quoted = false
            val current = StringBuilder()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    quoted && c == '\\' && i + 1 < text.length -> { current.append(c).append(text[i + 1]); i++ }
                    c == '"' -> { quoted = !quoted; current.append(c) }
                    !quoted && (c == '[' || c == '{') -> { depth++; current.append(c) }
                    !quoted && (c == ']' || c == '}') -> { depth--; current.append(c) }
                    !quoted && depth == 0 && (c == sep || (sep == ' ' && c.isWhitespace())) -> { parts += current.toString(); current.clear() }
                    else -> current.append(c)
                }
                i++
            }
            if (quoted || depth != 0) throw RosError("syntax error (line 1 column ${text.length})")
            parts += current.toString()
            return parts
        }

        fun words(text: String) = split(text, ' ').filter(String::isNotEmpty)
    }
}
