/*
 * Runs commands on the access point over an SSH session from the JSch library, one exec channel
 * per call. exec waits for a command to finish and returns its combined stdout and stderr, failing
 * on a timeout or a non-zero exit status. download copies a flash partition with dd and accepts it
 * only when the byte count matches the expected size. Both methods poll isClosed until the channel
 * ends and disconnect it in finally, even when they throw.
 */
package com.drarira.accesspoint

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object ApRemote {
    fun exec(session: Session, command: String, input: ByteArray? = null, timeoutMs: Long = 90_000): String {
        val channel = session.openChannel("exec") as ChannelExec
        val output = ByteArrayOutputStream()
        try {
            channel.setCommand(command)
            // A null input becomes an empty stream, so the remote command reads end-of-file at
            // once instead of waiting.
            channel.inputStream = ByteArrayInputStream(input ?: ByteArray(0))
            channel.outputStream = output
            channel.setErrStream(output)
            channel.connect(5_000)
            // Milliseconds become nanoseconds, for example 90_000 ms gives 90_000_000_000 ns.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000
            while (!channel.isClosed) {
                if (System.nanoTime() >= deadline)
                    error("انتهت مهلة العملية؛ النتيجة غير مؤكدة. لا تفصل الكهرباء ولا تعاود الكتابة قبل الفحص")
                Thread.sleep(100)
            }
            val result = output.toString("UTF-8").trim()
            // The exit status is read only after the channel has closed, and the message falls
            // back to a fixed text when the output is blank.
            check(channel.exitStatus == 0) { result.ifBlank { "تعذر تنفيذ العملية على الأكسس" } }
            return result
        } finally { channel.disconnect() }
    }

    fun download(session: Session, index: Int, size: Int): ByteArray {
        // The five allowed indices match the five entries of BootloaderPolicy.layout.
        require(index in 0..4)
        val channel = session.openChannel("exec") as ChannelExec
        try {
            channel.setCommand("dd if=/dev/mtd$index bs=65536 2>/dev/null")
            val output = ByteArrayOutputStream(size); val errors = ByteArrayOutputStream()
            channel.inputStream = ByteArrayInputStream(ByteArray(0)); channel.outputStream = output
            channel.setErrStream(errors); channel.connect(5_000)
            val deadline = System.nanoTime() + 180_000_000_000
            while (!channel.isClosed) {
                if (System.nanoTime() >= deadline) error("انتهت مهلة سحب النسخة الاحتياطية")
                Thread.sleep(30)
            }
            // A short or long image is rejected, so only a byte-exact copy is returned.
            check(channel.exitStatus == 0 && output.size() == size) { "نسخة احتياطية ناقصة؛ لم تتم الكتابة" }
            return output.toByteArray()
        } finally { channel.disconnect() }
    }
}
