/*
 * Updates a router's boot partition over an open JSch SSH session, with checks before and after
 * the write. prepare reads the board, MAC, kernel version, boot ids, partition names and sizes,
 * and SHA-256 hashes of mtd0–mtd3, then asks BootloaderPolicy whether a write is needed. If one
 * is, it backs up all four partitions to app-private storage, checking each hash. It then uploads
 * the image and a kernel module to a fresh /tmp directory and runs one script that rechecks
 * everything, writes mtd0 and confirms mtd1–mtd3 are unchanged, while state.txt records progress.
 */
package com.drarira.accesspoint

import android.content.Context
import com.jcraft.jsch.Session
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID

object BootloaderUpdater {
    fun prepare(context: Context, session: Session, expectedMac: String, progress: (String) -> Unit): BootloaderResult {
        progress("جارٍ فحص محمّل الإقلاع وتوافق الأكسس...")
        val raw = ApRemote.exec(
            session,
            """set -eu
[ "${'$'}(id -u)" = 0 ]
printf 'BOARD=%s\n' "${'$'}(cat /tmp/sysinfo/board_name)"
printf 'MAC=%s\n' "${'$'}(cat /sys/class/net/eth0/address)"
printf 'ABI=%s\n' "${'$'}(opkg status kernel | sed -n 's/^Version: //p')"
printf 'BOOT_ID=%s\n' "${'$'}(cat /proc/sys/kernel/random/boot_id)"
printf 'PENDING_BOOT_ID=%s\n' "${'$'}(cat /root/ap-boot-pending 2>/dev/null || true)"
for i in 0 1 2 3 4; do
    printf 'PART%s=%s:%s\n' "${'$'}i" "${'$'}(cat /sys/class/mtd/mtd${'$'}i/name)" "${'$'}(cat /sys/class/mtd/mtd${'$'}i/size)"
done
sha256sum /dev/mtd0 /dev/mtd1 /dev/mtd2 /dev/mtd3"""
        )
        // Each line is split at its first '='; a repeated key keeps the last value, and sha256sum
        // lines are excluded because they contain no '='.
        val fields = raw.lines().filter { '=' in it }.associate { line ->
            line.substringBefore('=') to line.substringAfter('=')
        }
        // Maps each partition index to its hex hash, accepting only 64 lowercase hex characters
        // for mtd0–mtd3.
        val partitionHashes = raw.lines().mapNotNull {
            Regex("^([a-f0-9]{64})\\s+/dev/mtd([0-3])$").matchEntire(it)
                ?.let { m -> m.groupValues[2].toInt() to m.groupValues[1] }
        }.toMap()
        // A missing hash aborts before any backup or write happens.
        if (partitionHashes.size != 4) throw IllegalStateException("تعذر التحقق من بصمات الفلاش؛ لم تتم الكتابة")
        // Missing PARTn entries become empty strings, and BootloaderPolicy judges them.
        val partitions = (0..4).map { fields["PART$it"].orEmpty() }
        val needsUpdate = BootloaderPolicy.needsUpdate(
            fields["BOARD"].orEmpty(), fields["MAC"].orEmpty(), expectedMac,
            partitions, partitionHashes.getValue(0), fields["ABI"].orEmpty()
        )
        if (!needsUpdate) {
            // A reboot is still reported when pendingReboot matches the recorded boot id against
            // the current one, so a retry does not rewrite.
            val pending = BootloaderPolicy.pendingReboot(fields["BOOT_ID"].orEmpty(), fields["PENDING_BOOT_ID"].orEmpty())
            return BootloaderResult(pending, if (pending)
                "محمّل الإقلاع مكتوب من محاولة سابقة؛ ستتم إعادة التشغيل بعد الضبط دون إعادة كتابته"
            else
                "محمّل الإقلاع r1337 محدّث بالفعل؛ تم تخطي الكتابة")
        }

        val boot = context.assets.open("bootloader/k2p-r1337.bin").use { it.readBytes() }
        val module = context.assets.open("bootloader/mtd-rw-5.15.134.ko").use { it.readBytes() }
        // The assets must match the policy hashes, and the image must be 196608 bytes, the same
        // mtd0 size the script requires, before a backup starts.
        if (boot.size != 196_608 || sha256(boot) != BootloaderPolicy.TARGET
            || sha256(module) != BootloaderPolicy.MODULE
        ) throw IllegalStateException("ملفات تحديث الإقلاع غير سليمة؛ لم تتم الكتابة")

        progress("جارٍ حفظ نسخة الإقلاع وبيانات المصنع على الجوال...")
        // A random UUID gives each attempt its own folder, so earlier backups for the same MAC are
        // kept; colons are replaced so the MAC is usable in a path.
        val backupDir = File(
            context.noBackupFilesDir,
            "bootloader-backups/${expectedMac.replace(':', '-')}/${UUID.randomUUID()}"
        )
        if (!backupDir.mkdirs()) throw IllegalStateException("تعذر إنشاء مجلد النسخة الاحتياطية؛ لم تتم الكتابة")
        durableWrite(File(backupDir, "identity.txt"), raw.toByteArray())
        // Download lengths for indexes 0–3; the first equals the mtd0 size the script checks.
        val sizes = listOf(196_608, 65_536, 65_536, 327_680)
        for (partition in 0..3) {
            val bytes = ApRemote.download(session, partition, sizes[partition])
            if (sha256(bytes) != partitionHashes.getValue(partition)) {
                throw IllegalStateException("بصمة النسخة الاحتياطية غير مطابقة؛ لم تتم الكتابة")
            }
            val backup = File(backupDir, "mtd$partition.bin")
            durableWrite(backup, bytes)
            // Reading the file back checks the bytes stored on the phone, not only the downloaded
            // buffer, against the hash taken at the start.
            if (sha256(backup.readBytes()) != partitionHashes.getValue(partition)) {
                throw IllegalStateException("فشل التحقق من حفظ النسخة الاحتياطية")
            }
        }
        durableWrite(File(backupDir, "state.txt"), "BACKUP_VERIFIED\n".toByteArray())

        val scratch = "/tmp/ap-boot-${UUID.randomUUID()}"
        // umask 077 makes the directory private to its owner, and mkdir fails if the path already
        // exists.
        ApRemote.exec(session, "umask 077; mkdir ${shellQuote(scratch)}")
        upload(scratch, session, "boot.bin", boot)
        upload(scratch, session, "mtd-rw.ko", module)
        progress("جارٍ تحديث محمّل الإقلاع؛ أبقِ الكهرباء والاتصال ثابتين...")
        // Written before the script runs, so a lost session leaves a record that the write may
        // have happened.
        durableWrite(File(backupDir, "state.txt"), "WRITE_REQUESTED_RESULT_PENDING\n".toByteArray())
        // Builds one test per mtd1–mtd3 against the starting hashes; it is used before and after
        // the write, so any change to them fails the script.
        val preserved = (1..3).joinToString("\n") { index ->
            "[ \"${'$'}(sha256sum /dev/mtd$index | cut -d' ' -f1)\" = '${partitionHashes.getValue(index)}' ]"
        }
        // Under set -eu any failing test stops the script. trap '' HUP keeps a dropped connection
        // from killing it. The EXIT trap unloads the module after an insmod failure and is cleared
        // only once the flags check shows it was removed.
        val script = """
            set -eu
            trap '' HUP
            [ "${'$'}(cat /tmp/sysinfo/board_name)" = 'phicomm,k2p' ]
            [ "${'$'}(cat /sys/class/net/eth0/address)" = ${shellQuote(expectedMac)} ]
            [ "${'$'}(sha256sum /dev/mtd0 | cut -d' ' -f1)" = '${BootloaderPolicy.PREVIOUS}' ]
            [ "${'$'}(cat /sys/class/mtd/mtd0/size)" = 196608 ]
            [ "${'$'}(cat /sys/class/mtd/mtd0/name)" = 'u-boot' ]
            [ "${'$'}(opkg status kernel | sed -n 's/^Version: //p')" = '${BootloaderPolicy.ABI}' ]
            $preserved
            [ "${'$'}(sha256sum '$scratch/boot.bin' | cut -d' ' -f1)" = '${BootloaderPolicy.TARGET}' ]
            [ "${'$'}(sha256sum '$scratch/mtd-rw.ko' | cut -d' ' -f1)" = '${BootloaderPolicy.MODULE}' ]
            # Record the running boot BEFORE writing so a retry can finish rebooting.
            cat /proc/sys/kernel/random/boot_id > /root/ap-boot-pending
            sync
            insmod '$scratch/mtd-rw.ko' i_want_a_brick=1
            trap 'rmmod mtd_rw 2>/dev/null || true' EXIT
            [ "${'$'}(cat /sys/class/mtd/mtd0/flags)" = '0xc00' ]
            mtd write '$scratch/boot.bin' /dev/mtd0
            sync
            [ "${'$'}(sha256sum /dev/mtd0 | cut -d' ' -f1)" = '${BootloaderPolicy.TARGET}' ]
            $preserved
            rmmod mtd_rw
            [ "${'$'}(cat /sys/class/mtd/mtd0/flags)" = '0x800' ]
            trap - EXIT
            rm -f '$scratch/boot.bin' '$scratch/mtd-rw.ko'
            rmdir '$scratch'
            echo AP_BOOT_VERIFIED
        """.trimIndent()
        try {
            // Success needs the marker, which is printed only after every check passes. Otherwise
            // the error carries the backup path, and state.txt stays at
            // WRITE_REQUESTED_RESULT_PENDING.
            if (!ApRemote.exec(session, script).lines().contains("AP_BOOT_VERIFIED"))
                throw IllegalStateException("لم تصل نتيجة التحقق من كتابة الإقلاع")
            durableWrite(File(backupDir, "state.txt"), "WRITE_VERIFIED_FACTORY_UNCHANGED\n".toByteArray())
        } catch (e: Exception) {
            throw IllegalStateException(
                "لم يتأكد تحديث الإقلاع؛ لم نغيّر إعدادات الأكسس. لا تفصل الكهرباء أو تعاود الكتابة قبل الفحص. النسخة: $backupDir. ${e.message}",
                e
            )
        }
        return BootloaderResult(
            true,
            "تم تحديث الإقلاع إلى r1337 والتحقق من الكتابة وبقاء بيانات المصنع. النسخة على الجوال: $backupDir"
        )
    }

    /**
     * head reads the bytes from standard input, capped at their length, and the hash test fails
     * the command if they arrived truncated or altered.
     */
    private fun upload(scratch: String, session: Session, name: String, bytes: ByteArray) {
        val path = shellQuote("$scratch/$name")
        ApRemote.exec(
            session,
            "set -eu; head -c ${bytes.size} > $path; [ \"${'$'}(sha256sum $path | cut -d' ' -f1)\" = '${sha256(bytes)}' ]",
            bytes
        )
    }

    /**
     * fd.sync pushes the data to the storage device before close, so the saved state survives a
     * crash.
     */
    private fun durableWrite(file: File, bytes: ByteArray) {
        FileOutputStream(file).use { stream ->
            stream.write(bytes)
            stream.fd.sync()
        }
    }
}

/**
 * Each embedded quote becomes '"'"'; for example, a'b becomes 'a'"'"'b', which the shell reads
 * back as a'b.
 */
fun shellQuote(value: String) = "'" + value.replace("'", "'\"'\"'") + "'"

/**
 * Lowercase hex with two digits per byte, the same form as sha256sum output, which the remote
 * checks compare against.
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
    "%02x".format(it)
}
