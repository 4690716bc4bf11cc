// Stand-in for a Phicomm K2P access point running OpenWrt, reached over SSH (user root; the password is
// empty while the device is fresh). Test code only. It answers, from its own state, the shell commands
// that the app's SshProbe, ApRemote, BootloaderUpdater, FirmwareUpdater and Provisioner send, through a
// small interpreter for the shell subset they use, and acts out the provisioning script's modes for `sh -s`.
package com.drarira.accesspoint.stubs

import com.drarira.accesspoint.ApSettings
import com.drarira.accesspoint.BootloaderPolicy
import com.drarira.accesspoint.FirmwarePolicy
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator
import org.apache.sshd.server.command.AbstractCommandSupport

/** A K2P on [host]:[port] (0: a free port), serving from construction until [close]; [settings] start applied. */
class K2pStandIn(
    val mac: String = DEFAULT_MAC,
    val host: String = "127.0.0.1",
    port: Int = 0,
    bootloaderSha: String = BootloaderPolicy.PREVIOUS,
    kernelSha: String = STOCK_KERNEL,
    rootfsSha: String = STOCK_ROOTFS,
    settings: ApSettings? = null,
    rootPassword: String = "",
    val board: String = "phicomm,k2p",
    val model: String = "Phicomm K2P",
    @Volatile var abi: String = BootloaderPolicy.ABI,
) : LanDevice, Closeable {
    class Mtd(var name: String, var size: Int, @Volatile var sha: String)
    class Result(val out: String, val err: String, val status: Int)

    @Volatile var rootPassword: String = rootPassword
    @Volatile var bootId: String = UUID.randomUUID().toString()
    /** Contents of /root/ap-boot-pending (a boot id), or null when the marker is absent. */
    @Volatile var pendingBootId: String? = null
    /** sha256 of the first FirmwarePolicy.ROOTFS_BYTES of mtd6. */
    @Volatile var rootfsHead: String = rootfsSha
    /** uci config: section name -> options (".type" holds the section type). */
    val network = LinkedHashMap<String, MutableMap<String, String>>()
    val wireless = LinkedHashMap<String, MutableMap<String, String>>()
    val mtd: List<Mtd> = (BootloaderPolicy.layout + listOf("kernel:2883584", "rootfs:13238272"))
        .mapIndexed { i, entry -> Mtd(entry.substringBefore(':'), entry.substringAfter(':').toInt(), hex("$mac/mtd$i")) }
    /** Files written over SSH (uploads, redirections). */
    val files = ConcurrentHashMap<String, ByteArray>()
    /** Every exec command received, in order. */
    val commands = CopyOnWriteArrayList<String>()
    /** A slow device: each command waits this long before it runs. */
    @Volatile var replyDelayMillis = 0L

    private val server = SshServer.setUpDefaultServer()

    init {
        mtd[0].sha = bootloaderSha
        mtd[5].sha = kernelSha
        network["loopback"] = sec("interface", "device" to "lo", "proto" to "static", "ipaddr" to "127.0.0.1", "netmask" to "255.0.0.0")
        network["lan"] = sec("interface", "device" to "br-lan", "proto" to "static", "ipaddr" to FACTORY_IP, "netmask" to "255.255.255.0")
        network["wan"] = sec("interface", "device" to "wan", "proto" to "dhcp")
        for ((i, band) in listOf("2g", "5g").withIndex()) {
            wireless["radio$i"] = sec("wifi-device", "type" to "mac80211", "band" to band, "channel" to if (i == 0) "1" else "36", "disabled" to "1")
            wireless["default_radio$i"] = sec("wifi-iface", "device" to "radio$i", "network" to "lan", "mode" to "ap", "ssid" to "OpenWrt", "encryption" to "none")
        }
        settings?.let { applySettings(it.number.toString(), it.ip, it.ssid5, it.ssid2, it.password) }
        server.host = host
        server.port = port
        server.keyPairProvider = KeyPairProvider.wrap(hostKey)
        server.setPasswordAuthenticator { user, password, _ -> user == "root" && password == this.rootPassword }
        server.keyboardInteractiveAuthenticator = DefaultKeyboardInteractiveAuthenticator.INSTANCE
        server.setCommandFactory { _, line -> Exec(line) }
        server.start()
    }

    val port: Int get() = (server.boundAddresses.first() as InetSocketAddress).port
    override val lanAddress: String get() = synchronized(this) { network["lan"]?.get("ipaddr").orEmpty() }
    override fun endpoint(port: Int): InetSocketAddress? = if (port == 22) InetSocketAddress(host, this.port) else null
    override fun close() = server.stop(true)

    /** What the script's network mode does: root password, lan address, VLAN interface, both radios' AP interfaces. */
    @Synchronized
    fun applySettings(number: String, ip: String, ssid5: String, ssid2: String, password: String) {
        rootPassword = password
        network.getOrPut("lan") { sec("interface") }["ipaddr"] = ip
        network[number] = sec("interface", "proto" to "none", "device" to "eth0.$number")
        for ((radio, ssid) in listOf("radio1" to ssid5, "radio0" to ssid2)) {
            wireless["ap_$radio"] = sec("wifi-iface", "device" to radio, "mode" to "ap", "ssid" to ssid, "network" to number, "disabled" to "0")
            wireless.getOrPut(radio) { sec("wifi-device") }["disabled"] = "0"
        }
    }

    fun reboot() { bootId = UUID.randomUUID().toString() }

    /** Runs [command] as the device's shell would; [input] is read only when a command reads stdin. */
    fun execute(command: String, input: () -> ByteArray = { ByteArray(0) }): Result {
        commands += command
        val out = Sink(); val err = Sink()
        val shell = Shell()
        val status = synchronized(this) { shell.top(command, Io(Data(lazy(input)), out, err)) }
        return Result(out.text(), err.text(), status)
    }

    private inner class Exec(line: String) : AbstractCommandSupport(line, null) {
        override fun run() {
            val r = try { Thread.sleep(replyDelayMillis); execute(command) { inputStream.readBytes() } }
                catch (e: Throwable) { Result("", "sh: ${e.message}\n", 2) }
            runCatching { outputStream.write(r.out.toByteArray()); outputStream.flush(); errorStream.write(r.err.toByteArray()); errorStream.flush() }
            onExit(r.status)
        }
    }

    private fun data(path: String): Data? {
        Regex("/sys/class/mtd/mtd(\\d+)/(name|size)").matchEntire(path)?.let { m ->
            val part = mtd.getOrNull(m.groupValues[1].toInt()) ?: return null
            return text(if (m.groupValues[2] == "name") part.name else part.size.toString())
        }
        Regex("/dev/mtd(\\d+)").matchEntire(path)?.let { m -> return mtd.getOrNull(m.groupValues[1].toInt())?.let { Data(lazyOf(ByteArray(0)), it.sha) } }
        return when (path) {
            "/sys/class/net/eth0/address" -> text(mac)
            "/tmp/sysinfo/board_name" -> text(board)
            "/tmp/sysinfo/model" -> text(model)
            "/proc/sys/kernel/random/boot_id" -> text(bootId)
            "/root/ap-boot-pending" -> pendingBootId?.let { text(it) }
            "/dev/null" -> Data(lazyOf(ByteArray(0)))
            else -> files[path]?.let { Data(lazyOf(it)) }
        }
    }

    private fun write(path: String, bytes: ByteArray) {
        when (path) {
            "/dev/null" -> {}
            "/root/ap-boot-pending" -> pendingBootId = String(bytes).trim()
            else -> files[path] = bytes
        }
    }

    private fun text(s: String) = Data(lazyOf("$s\n".toByteArray()))

    /** Digest of the first [n] bytes of a flash device: the rootfs image hash for mtd6's first ROOTFS_BYTES. */
    private fun prefixDigest(path: String, whole: String, n: Int): String =
        if (path == "/dev/mtd6" && n == FirmwarePolicy.ROOTFS_BYTES) rootfsHead else hex("$whole:$n")

    private fun ubus(a: List<String>): String? = when {
        a == listOf("call", "system", "board") -> json(linkedMapOf(
            "kernel" to abi.substringBefore('-'), "hostname" to "OpenWrt", "model" to model, "board_name" to board))
        a.size == 4 && a[0] == "call" && a[1] == "uci" && a[2] == "get" -> {
            when (Regex("\"config\"\\s*:\\s*\"(\\w+)\"").find(a[3])?.groupValues?.get(1)) { "network" -> network; "wireless" -> wireless; else -> null }?.let { c ->
                json(mapOf("values" to c.entries.withIndex().associate { (i, e) ->
                    e.key to (linkedMapOf<String, Any>(".anonymous" to false, ".type" to e.value[".type"].orEmpty(), ".name" to e.key, ".index" to i) +
                        e.value.filterKeys { !it.startsWith(".") })
                }))
            }
        }
        else -> null
    }

    // ---- sh -s: the provisioning script's modes ----

    private fun provision(shell: Shell, io: Io): Int {
        val script = String(io.input.bytes.value)
        shell.run(Parser(script.substringBefore('\n')).parse(), io)
        val a = shell.args
        if (a.size != 7) return io.err.fail("usage: set -- number ip ssid5 ssid2 password mac mode", 2)
        if (board != "phicomm,k2p" || a[5] != mac) return 1 // the script's board and MAC `[ ]` tests under set -e
        when (a[6]) {
            "check" -> io.out.print("AP_PREFLIGHT_OK\n")
            "network", "reboot" -> {
                applySettings(a[0], a[1], a[2], a[3], a[4])
                if (a[6] == "reboot") { io.out.print("AP_REBOOT_REQUIRED=1\n"); reboot() }
            }
            else -> return io.err.fail("unknown mode: ${a[6]}", 1)
        }
        return 0
    }

    // ---- the shell interpreter ----

    private class Data(val bytes: Lazy<ByteArray>, val digest: String? = null)
    private class Sink {
        val buf = ByteArrayOutputStream(); var digest: String? = null
        fun print(s: String) = buf.write(s.toByteArray())
        fun fail(msg: String, code: Int): Int { print("$msg\n"); return code }
        fun text() = buf.toString(Charsets.UTF_8)
        fun data() = Data(lazyOf(buf.toByteArray()), digest)
    }
    private class Io(val input: Data, val out: Sink, val err: Sink)
    private class Exit(val code: Int) : RuntimeException(null, null, false, false)
    private class Fail(msg: String, val code: Int = 2) : RuntimeException(msg, null, false, false)

    private inner class Shell {
        val vars = HashMap<String, String>()
        var args = listOf<String>()
        var errexit = false; var nounset = false; var status = 0
        private var guarded = false

        fun top(command: String, io: Io): Int = try { run(Parser(command).parse(), io) }
            catch (e: Exit) { e.code } catch (e: Fail) { io.err.fail("sh: ${e.message}", e.code) }

        fun run(node: Node, io: Io): Int {
            val st = when (node) {
                is Seq -> { var st = 0; for (n in node.items) { st = run(n, io); if (errexit && st != 0 && !guarded) throw Exit(st) }; st }
                is AndOr -> {
                    var st = run(node.first, io); var last = true
                    for ((and, n) in node.rest) { if ((st == 0) == and) { st = run(n, io); last = true } else last = false }
                    guarded = !last || guarded; return st.also { status = it }
                }
                is Pipe -> {
                    var input = io.input
                    node.cmds.dropLast(1).forEach { c -> val s = Sink(); run(c, Io(input, s, io.err)); input = s.data() }
                    run(node.cmds.last(), Io(input, io.out, io.err))
                }
                is For -> { var st = 0; for (w in node.words.map(::expand)) { vars[node.name] = w; st = run(node.body, io) }; st }
                is Group -> redirect(node.redirs, io) { run(node.body, it) }
                is Cmd -> { val argv = node.words.map(::expand); redirect(node.redirs, io) { rio -> if (argv.isEmpty()) 0 else exec(argv, rio) } }
            }
            if (node !is AndOr) guarded = false
            status = st
            return st
        }

        private fun redirect(redirs: List<Redir>, io: Io, body: (Io) -> Int): Int {
            var out = io.out; var err = io.err
            val writes = mutableListOf<Pair<String, Sink>>()
            for (r in redirs) {
                val t = expand(r.target)
                if (r.op == ">&") { if (t == "1") err = out else if (t == "2") out = err }
                else Sink().let { s -> writes += t to s; if (r.fd == 2) err = s else out = s }
            }
            val st = body(Io(io.input, out, err))
            writes.forEach { (path, s) -> write(path, s.buf.toByteArray()) }
            return st
        }

        fun expand(w: Word): String = w.parts.joinToString("") { part ->
            when (part) {
                is Lit -> part.text
                is Var -> when {
                    part.name == "?" -> status.toString()
                    part.name.all(Char::isDigit) -> args.getOrNull(part.name.toInt() - 1) ?: unset(part.name)
                    else -> vars[part.name] ?: unset(part.name)
                }
                is Sub -> { val s = Sink(); val saved = status
                    try { run(part.node, Io(Data(lazyOf(ByteArray(0))), s, Sink())) } catch (e: Exit) { e.code }
                    status = saved; s.text().trimEnd('\n') }
            }
        }

        private fun unset(name: String): String = if (nounset) throw Fail("$name: parameter not set") else ""

        private fun exec(a: List<String>, io: Io): Int {
            val args = a.drop(1)
            fun input(files: List<String>, tool: String): Data? = if (files.isEmpty()) io.input
                else data(files[0]) ?: null.also { io.err.fail("$tool: can't open '${files[0]}': No such file or directory", 1) }
            return when (a[0]) {
                "true", ":", "trap", "sync", "umask" -> 0
                "false" -> 1
                "exit" -> throw Exit(args.firstOrNull()?.toIntOrNull() ?: status)
                "set" -> { setOptions(args); 0 }
                "echo" -> { io.out.print(args.joinToString(" ") + "\n"); 0 }
                "printf" -> { if (args.isEmpty()) throw Fail("printf: usage: printf FORMAT [ARGUMENT]...", 1); io.out.print(printf(args[0], args.drop(1))); 0 }
                "test" -> test(args)
                "[" -> if (args.lastOrNull() != "]") throw Fail("[: missing ]") else test(args.dropLast(1))
                "id" -> { io.out.print(if (args == listOf("-u")) "0\n" else "uid=0(root) gid=0(root)\n"); 0 }
                "cat" -> { val d = input(args, "cat") ?: return 1; io.out.buf.write(d.bytes.value); if (io.out.digest == null) io.out.digest = d.digest; 0 }
                "sha256sum" -> {
                    var st = 0
                    for (f in args.ifEmpty { listOf("-") }) {
                        val d = if (f == "-") io.input else data(f)
                        if (d == null) { st = io.err.fail("sha256sum: $f: No such file or directory", 1); continue }
                        io.out.print("${d.digest ?: hex(d.bytes.value)}  $f\n")
                    }
                    st
                }
                "head" -> { // head -c N [file]
                    val n = args.getOrNull(1)?.toIntOrNull()?.takeIf { args[0] == "-c" } ?: throw Fail("head: only -c N is known here", 1)
                    val d = input(args.drop(2), "head") ?: return 1
                    if (d.digest != null) io.out.digest = prefixDigest(args.getOrElse(2) { "" }, d.digest, n)
                    else io.out.buf.write(d.bytes.value.copyOf(minOf(n, d.bytes.value.size)))
                    0
                }
                "cut" -> { // cut -dX -fN, stdin
                    val delim = args.firstOrNull { it.startsWith("-d") }?.drop(2) ?: "\t"
                    val field = args.firstOrNull { it.startsWith("-f") }?.drop(2)?.toIntOrNull() ?: throw Fail("cut: -fN needed", 1)
                    lines(io.input).forEach { io.out.print((if (delim in it) it.split(delim).getOrElse(field - 1) { "" } else it) + "\n") }
                    0
                }
                "sed" -> sed(args, io)
                "opkg" -> if (args.size != 2 || args[0] != "status") io.err.fail("opkg: only status is known here", 1) else {
                    if (args[1] == "kernel") io.out.print("Package: kernel\nVersion: $abi\nStatus: install hold installed\nArchitecture: mipsel_24kc\n\n"); 0 }
                "ubus" -> ubus(args)?.let { io.out.print(it + "\n"); 0 } ?: io.err.fail("Command failed: Not found", 4)
                "sh" -> if (args == listOf("-s")) provision(this, io) else io.err.fail("sh: only -s is known here", 2)
                else -> io.err.fail("sh: ${a[0]}: not found", 127)
            }
        }

        private fun setOptions(a: List<String>) {
            if (a.firstOrNull() == "--") { args = a.drop(1); return }
            for (o in a) {
                val on = o.startsWith("-"); require(on || o.startsWith("+")) { "set: $o: invalid option" }
                for (c in o.drop(1)) when (c) { 'e' -> errexit = on; 'u' -> nounset = on; else -> throw Fail("set: -$c: invalid option") }
            }
        }

        private fun test(t: List<String>): Int = if (truth(t)) 0 else 1
        private fun truth(t: List<String>): Boolean = when {
            t.isEmpty() -> false
            t[0] == "!" && t.size > 1 -> !truth(t.drop(1))
            t.size == 1 -> t[0].isNotEmpty()
            t.size == 2 -> when (t[0]) {
                "-e", "-f" -> data(t[1]) != null
                "-n" -> t[1].isNotEmpty()
                "-z" -> t[1].isEmpty()
                else -> throw Fail("test: ${t[0]}: unknown operand")
            }
            t.size == 3 -> when (t[1]) {
                "=" -> t[0] == t[2]
                "!=" -> t[0] != t[2]
                else -> throw Fail("test: ${t[1]}: unknown operand")
            }
            else -> throw Fail("test: syntax error")
        }

        private fun printf(fmt: String, values: List<String>): String {
            val sb = StringBuilder(); var rest = values
            do {
                var consumed = false; var i = 0
                while (i < fmt.length) {
                    val c = fmt[i]; val n = fmt.getOrNull(i + 1)
                    when {
                        c == '\\' && n != null -> { sb.append(when (n) { 'n' -> "\n"; 't' -> "\t"; '\\' -> "\\"; else -> "\\$n" }); i += 2 }
                        c == '%' && n == '%' -> { sb.append('%'); i += 2 }
                        c == '%' && n == 's' -> { sb.append(rest.firstOrNull().orEmpty()); rest = rest.drop(1); consumed = true; i += 2 }
                        else -> { sb.append(c); i++ }
                    }
                }
            } while (consumed && rest.isNotEmpty())
            return sb.toString()
        }

        /** sed -n 's/RE/TEXT/p' on stdin: the edited lines that matched. */
        private fun sed(a: List<String>, io: Io): Int {
            val parts = a.getOrNull(1).orEmpty().split('/')
            if (a.size != 2 || a[0] != "-n" || parts.size != 4 || parts[0] != "s" || parts[3] != "p") throw Fail("sed: only -n 's/RE/TEXT/p' is known here", 1)
            val re = Regex(parts[1])
            lines(io.input).filter(re::containsMatchIn).forEach { io.out.print(re.replaceFirst(it, Regex.escapeReplacement(parts[2])) + "\n") }
            return 0
        }

        private fun lines(d: Data) = String(d.bytes.value).lines().dropLastWhile { it.isEmpty() }
    }

    companion object {
        const val DEFAULT_MAC = "c8:ee:a6:12:34:56"
        const val FACTORY_IP = "192.168.1.1"
        /** Stock OpenWrt images: not the app's firmware. */
        val STOCK_KERNEL = hex("stock-openwrt-kernel")
        val STOCK_ROOTFS = hex("stock-openwrt-rootfs")
        private val hostKey by lazy { KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair() }

        /** A K2P already at the r1337 bootloader and the app's firmware. */
        fun current(mac: String = DEFAULT_MAC, host: String = "127.0.0.1", port: Int = 0, settings: ApSettings? = null) =
            K2pStandIn(mac, host, port, BootloaderPolicy.TARGET, FirmwarePolicy.KERNEL_SHA, FirmwarePolicy.ROOTFS_SHA, settings)

        /** A K2P at the previous bootloader with stock OpenWrt. */
        fun previous(mac: String = DEFAULT_MAC, host: String = "127.0.0.1", port: Int = 0, settings: ApSettings? = null) =
            K2pStandIn(mac, host, port, settings = settings)

        fun hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        private fun hex(s: String) = hex(s.toByteArray())
        private fun sec(type: String, vararg options: Pair<String, String>) = linkedMapOf(".type" to type, *options)

        private fun json(v: Any?): String = when (v) {
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            is String -> buildString {
                append('"'); v.forEach { c -> when { c == '"' || c == '\\' -> append('\\').append(c); c < ' ' -> append("\\u%04x".format(c.code)); else -> append(c) } }; append('"')
            }
            else -> v.toString()
        }
    }
}

// ---- the parsed shell subset ----

private sealed class Node
private class Cmd(val words: List<Word>, val redirs: List<Redir>) : Node()
private class Pipe(val cmds: List<Node>) : Node()
private class AndOr(val first: Node, val rest: List<Pair<Boolean, Node>>) : Node()
private class Seq(val items: List<Node>) : Node()
private class Group(val body: Node, val redirs: List<Redir>) : Node()
private class For(val name: String, val words: List<Word>, val body: Node) : Node()
private class Redir(val fd: Int, val op: String, val target: Word)
private sealed class Part
private class Lit(val text: String) : Part()
private class Var(val name: String) : Part()
private class Sub(val node: Node) : Part()
private class Word(val parts: List<Part>)

/** Parses `;`/newline lists, `&&`/`||`, pipes, `{ }`, `( )`, `for`, redirections, quotes, `$x`, `${x}`, `$(...)`. */
private class Parser(private val s: String) {
    private var p = 0
    private fun ch(k: Int = 0) = s.getOrElse(p + k) { '\u0000' }
    private fun end() = p >= s.length
    private fun syntax(): Nothing = throw IllegalArgumentException("syntax error near offset $p")

    fun parse(): Node { val n = list(); if (!end()) syntax(); return n }

    private fun blanks() {
        while (!end()) when {
            ch() == ' ' || ch() == '\t' -> p++
            ch() == '\\' && ch(1) == '\n' -> p += 2
            ch() == '#' -> while (!end() && ch() != '\n') p++
            else -> return
        }
    }

    private fun peekWord(): String { blanks(); var q = p; while (q < s.length && s[q] !in " \t\n;&|()<>") q++; return s.substring(p, q) }
    private fun take(w: String) { if (peekWord() != w) syntax(); p += w.length }

    private fun list(vararg ends: String): Node {
        val items = mutableListOf<Node>()
        while (true) {
            blanks()
            while (ch() == '\n' || (ch() == ';' && ch(1) != ';')) { p++; blanks() }
            if (end() || ch() == ')' || peekWord() in ends) return Seq(items)
            items += andOr()
            blanks()
            if (ch() == '&' && ch(1) != '&') p++
            else if (!end() && ch() !in "\n;)" && peekWord() !in ends) syntax()
        }
    }

    private fun andOr(): Node {
        val first = pipeline(); val rest = mutableListOf<Pair<Boolean, Node>>()
        while (true) {
            blanks()
            val and = when { s.startsWith("&&", p) -> true; s.startsWith("||", p) -> false; else -> break }
            p += 2; blanks(); while (ch() == '\n') { p++; blanks() }
            rest += and to pipeline()
        }
        return if (rest.isEmpty()) first else AndOr(first, rest)
    }

    private fun pipeline(): Node {
        val cmds = mutableListOf(command())
        while (true) { blanks(); if (ch() == '|' && ch(1) != '|') { p++; blanks(); while (ch() == '\n') { p++; blanks() }; cmds += command() } else break }
        return cmds.singleOrNull() ?: Pipe(cmds)
    }

    private fun command(): Node {
        blanks()
        when (peekWord()) {
            "{" -> { p++; val body = list("}"); take("}"); return Group(body, redirs()) }
            "for" -> {
                take("for"); val name = peekWord(); p += name.length
                val words = mutableListOf<Word>()
                if (peekWord() == "in") { take("in"); while (true) { blanks(); if (end() || ch() == ';' || ch() == '\n') break; words += word() } }
                blanks(); if (ch() == ';' || ch() == '\n') p++
                blanks(); while (ch() == '\n') { p++; blanks() }
                take("do"); val body = list("done"); take("done")
                return For(name, words, body)
            }
        }
        val words = mutableListOf<Word>(); val redirs = mutableListOf<Redir>()
        while (true) {
            blanks()
            if (end() || ch() in "\n;&|)") break
            redir()?.let { redirs += it } ?: run { if (ch() == '(') syntax(); words += word() }
        }
        if (words.isEmpty() && redirs.isEmpty()) syntax()
        return Cmd(words, redirs)
    }

    private fun redirs(): List<Redir> { val r = mutableListOf<Redir>(); while (true) { blanks(); r += redir() ?: return r } }

    private fun redir(): Redir? {
        var q = p; while (q < s.length && s[q].isDigit()) q++
        if (q >= s.length || s[q] != '>') return null
        val fd = if (q > p) s.substring(p, q).toInt() else 1
        p = q + 1; var op = ">"
        if (ch() == '&') op += s[p++]
        blanks(); if (end() || ch() in "\n;&|()<>") syntax()
        return Redir(fd, op, word())
    }

    private fun word(): Word {
        val parts = mutableListOf<Part>(); val lit = StringBuilder()
        fun flush() { if (lit.isNotEmpty()) { parts += Lit(lit.toString()); lit.clear() } }
        var quoted = false
        while (!end() && ch() !in " \t\n;&|()<>") {
            when (ch()) {
                '\'' -> { val e = s.indexOf('\'', p + 1); if (e < 0) syntax(); lit.append(s, p + 1, e); p = e + 1; quoted = true }
                '"' -> {
                    p++; quoted = true
                    while (ch() != '"') {
                        if (end()) syntax()
                        when {
                            ch() == '\\' && ch(1) in "\"\\$`" -> { lit.append(ch(1)); p += 2 }
                            ch() == '\\' && ch(1) == '\n' -> p += 2
                            ch() == '$' -> { flush(); parts += dollar() }
                            else -> lit.append(s[p++])
                        }
                    }
                    p++
                }
                '\\' -> { if (ch(1) != '\n') lit.append(ch(1)); p += 2 }
                '$' -> { flush(); parts += dollar() }
                else -> lit.append(s[p++])
            }
        }
        flush()
        if (parts.isEmpty() && quoted) parts += Lit("")
        return Word(parts)
    }

    private fun dollar(): Part {
        p++
        return when {
            ch() == '(' -> { p++; val n = list(); if (ch() != ')') syntax(); p++; Sub(n) }
            ch() == '{' -> { val e = s.indexOf('}', p); if (e < 0) syntax(); val n = s.substring(p + 1, e); p = e + 1; Var(n) }
            ch().isLetter() || ch() == '_' -> { val st = p; while (ch().isLetterOrDigit() || ch() == '_') p++; Var(s.substring(st, p)) }
            ch().isDigit() || ch() == '?' -> Var(s[p++].toString())
            else -> Lit("$")
        }
    }
}
