/*
 * Flashes a firmware image bundled in the app's assets onto a remote device over an SSH session,
 * in two calls that must run in order: prepare, then launch. prepare audits the device identity
 * and the hashes of flash partitions mtd0 to mtd4, saves a hash-verified copy of each partition on
 * the phone, and stages the image (plus a boot-time provisioning job unless standalone) in a
 * random /tmp directory, test-running sysupgrade on it. launch rechecks identity and hashes
 * against the returned PreparedFirmware and starts the real sysupgrade detached. The backup
 * folder's state.txt tracks progress from BACKUP_VERIFIED to FLASH_REQUESTED_RESULT_PENDING.
 */
package com.drarira.accesspoint

import android.content.Context
import com.jcraft.jsch.Session
import java.io.File
import java.util.UUID

object FirmwareUpdater {
    fun prepare(
        context: Context, session: Session, settings: ApSettings?, mac: String, script: String,
        progress: (String) -> Unit, standalone: Boolean = false, keepSettings: Boolean = true
    ): PreparedFirmware? {
        // Settings may be null only in standalone mode, because the provisioning job script is
        // built from them.
        require(standalone || settings != null)
        // Standalone mode stops if any file left by an earlier provisioning job is still present:
        // the || branch prints a message and exits 1.
        if (standalone) ApRemote.exec(session, "test ! -e /root/logist-job.sh && test ! -e /etc/init.d/logist-provision && test ! -e /root/ap-boot-pending || { echo 'Finish or inspect the previous pending provisioning operation first'; exit 1; }")
        progress("جارٍ فحص نسخة النظام والأسماء الافتراضية...")
        // Because of set -eu, any failed test line ends the script. So the audit also requires
        // root and requires mtd5 and mtd6 to be named kernel and rootfs.
        val audit = ApRemote.exec(session, """
            set -eu
            [ "${'$'}(id -u)" = 0 ]
            printf 'BOARD=%s\n' "${'$'}(cat /tmp/sysinfo/board_name)"
            printf 'MAC=%s\n' "${'$'}(cat /sys/class/net/eth0/address)"
            printf 'ABI=%s\n' "${'$'}(opkg status kernel | sed -n 's/^Version: //p')"
            for i in 0 1 2 3 4; do
                printf 'PART%s=%s:%s\n' "${'$'}i" "${'$'}(cat /sys/class/mtd/mtd${'$'}i/name)" "${'$'}(cat /sys/class/mtd/mtd${'$'}i/size)"
            done
            sha256sum /dev/mtd0 /dev/mtd1 /dev/mtd2 /dev/mtd3 /dev/mtd4
            [ "${'$'}(cat /sys/class/mtd/mtd5/name)" = kernel ]
            [ "${'$'}(cat /sys/class/mtd/mtd6/name)" = rootfs ]
        """.trimIndent())
        // Each line is split at its first '='. For example, "PART2=name:size" gives the key PART2
        // and the value "name:size". If a key repeats, the later line wins.
        val values = audit.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        // Maps each sha256sum output line to a pair of partition index and hex digest. Lines for
        // other devices or malformed lines are dropped.
        val protectedHashes = audit.lines().mapNotNull {
            Regex("""^([a-f0-9]{64})\s+/dev/mtd([0-4])$""").matchEntire(it)?.let { m ->
                m.groupValues[2].toInt() to m.groupValues[1]
            }
        }.toMap()
        // Exactly five entries means that every partition from mtd0 to mtd4 produced a hash.
        check(protectedHashes.size == 5) { "تعذر قراءة بصمات النسخة الحالية" }
        BootloaderPolicy.needsUpdate(
            values["BOARD"].orEmpty(), values["MAC"].orEmpty(), mac,
            (0..4).map { values["PART$it"].orEmpty() }, protectedHashes.getValue(0), values["ABI"].orEmpty()
        )
        // If the target firmware is already installed, it returns null before any backup or
        // upload, so the caller skips flashing.
        if (FirmwarePolicy.matches(ApRemote.exec(session, FirmwarePolicy.hashCommand))) {
            progress(if (standalone) "سوفت لوجست المطلوب موجود بالفعل" else "سوفت لوجست نت بالأسماء الثابتة موجود؛ سيتم ضبط إعدادات العميل دون إعادة تفليش")
            return null
        }
        val bytes = context.assets.open("firmware/logist-k2p-v2.bin").use { it.readBytes() }
        // The bundled asset must match the exact size and hash before anything is written.
        check(bytes.size == FirmwarePolicy.IMAGE_BYTES && sha256(bytes) == FirmwarePolicy.IMAGE_SHA) { "ملف السوفت المرفق غير سليم؛ لم تتم الكتابة" }

        // The path includes the MAC with ':' replaced by '-' and a random UUID, so repeated runs
        // get separate folders.
        val backup = File(context.noBackupFilesDir, "firmware-backups/${mac.replace(':', '-')}/${UUID.randomUUID()}")
        check(backup.mkdirs()) { "تعذر إنشاء مجلد النسخة الاحتياطية" }
        durable(File(backup, "identity.txt"), audit.toByteArray())
        progress("جارٍ حفظ نسخة الفلاش الكاملة على الجوال قبل التحديث...")
        // Dump mtd0..mtd4 and verify each copy against the hashes read earlier
        for (index in 0..4) {
            // The dump size comes from the policy layout entry "name:size", not from the size the
            // device reported.
            val size = BootloaderPolicy.layout[index].substringAfter(':').toInt()
            val dump = ApRemote.download(session, index, size)
            // Each partition is hashed twice: once on the downloaded bytes and once on the file
            // read back from phone storage.
            check(sha256(dump) == protectedHashes.getValue(index)) { "تغيرت بيانات الأكسس أثناء النسخ؛ توقف التحديث قبل الكتابة، أعد المحاولة بعد استقرار الجهاز" }
            val file = File(backup, "mtd$index.bin")
            durable(file, dump)
            check(sha256(file.readBytes()) == protectedHashes.getValue(index)) { "النسخة الاحتياطية على الجوال غير مطابقة" }
        }
        durable(File(backup, "state.txt"), "BACKUP_VERIFIED\n".toByteArray())
        val staging = "/tmp/logist-firmware-${UUID.randomUUID()}"
        // With umask 077, the staged files are accessible only to their owner.
        ApRemote.exec(session, "set -eu; umask 077; mkdir -p '$staging/config/root' '$staging/config/etc/init.d' '$staging/config/etc/rc.d'")
        progress(if (standalone) "جارٍ رفع السوفت فقط دون ملف برمجة أو محمّل إقلاع..." else "جارٍ رفع السوفت وتجهيز إعدادات العميل لتطبيقها تلقائياً بعد الإقلاع...")
        upload(session, staging, "firmware.bin", bytes)
        if (standalone) {
            // Saves the current configuration as existing.tgz, which launch later passes to
            // sysupgrade with -f.
            if (keepSettings) ApRemote.exec(session, "/sbin/sysupgrade -b '$staging/existing.tgz'")
            ApRemote.exec(session, "/sbin/sysupgrade -T -n '$staging/firmware.bin'")
        } else {
            requireNotNull(settings)
            // The job script and its init service are syntax-checked with sh -n, linked as S99 and
            // packed into job.tgz, which is test-run together with the image.
            upload(session, staging, "config/root/logist-job.sh", FirmwareJob.script(settings, mac, script))
            upload(session, staging, "config/etc/init.d/logist-provision", FirmwareJob.service.toByteArray())
            ApRemote.exec(session, """
                set -eu
                chmod 700 '$staging/config/root/logist-job.sh' '$staging/config/etc/init.d/logist-provision'
                sh -n '$staging/config/root/logist-job.sh'
                sh -n '$staging/config/etc/init.d/logist-provision'
                ln -s ../init.d/logist-provision '$staging/config/etc/rc.d/S99logist-provision'
                tar -czf '$staging/job.tgz' -C '$staging/config' root/logist-job.sh etc/init.d/logist-provision etc/rc.d/S99logist-provision
                /sbin/sysupgrade -T -n -f '$staging/job.tgz' '$staging/firmware.bin'
                echo FIRMWARE_READY
            """.trimIndent())
        }
        return PreparedFirmware(staging, backup, mac, protectedHashes, standalone, keepSettings)
    }

    // Streams the bytes to the device and verifies the written file's hash there
    private fun upload(session: Session, staging: String, name: String, bytes: ByteArray) {
        // head -c reads exactly bytes.size bytes from stdin. Under set -eu, a hash mismatch makes
        // the command fail.
        ApRemote.exec(session, "set -eu; head -c ${bytes.size} > '$staging/$name'; [ \"$(sha256sum '$staging/$name' | cut -d' ' -f1)\" = '${sha256(bytes)}' ]", bytes, 180_000)
    }

    fun launch(session: Session, prepared: PreparedFirmware): String {
        val staging = prepared.path
        // The flags depend on the mode: -f job.tgz when not standalone, -f existing.tgz for
        // standalone with kept settings, otherwise -n alone.
        val keepOption = if (!prepared.standalone) "-n -f '$staging/job.tgz'" else if (prepared.keepSettings) "-n -f '$staging/existing.tgz'" else "-n"
        // A standalone run expects mtd0 unchanged since prepare. Otherwise mtd0 must already hash
        // to the policy target.
        val expectedBootloader = if (prepared.standalone)
            prepared.protectedHashes.getValue(0) else BootloaderPolicy.TARGET
        val protectedChecks = (1..3).joinToString("\n") {
            "[ \"$(sha256sum /dev/mtd$it | cut -d' ' -f1)\" = '${prepared.protectedHashes.getValue(it)}' ]"
        }
        // The state is written before the command runs, so an interrupted run still shows that
        // flashing may have started.
        durable(File(prepared.backup, "state.txt"), "FLASH_REQUESTED_RESULT_PENDING\n".toByteArray())
        // The upgrade itself runs detached after a short delay so this command can return first
        val out = ApRemote.exec(session, """
            set -eu
            [ "${'$'}(cat /tmp/sysinfo/board_name)" = 'phicomm,k2p' ]
            [ "${'$'}(cat /sys/class/net/eth0/address)" = ${shellQuote(prepared.expectedMac)} ]
            [ "${'$'}(sha256sum /dev/mtd0 | cut -d' ' -f1)" = '$expectedBootloader' ]
            $protectedChecks
            [ "${'$'}(sha256sum '$staging/firmware.bin' | cut -d' ' -f1)" = '${FirmwarePolicy.IMAGE_SHA}' ]
            /sbin/sysupgrade -T $keepOption '$staging/firmware.bin'
            sync
            (trap '' HUP; sleep 5; /sbin/sysupgrade $keepOption '$staging/firmware.bin') </dev/null >'$staging/upgrade.log' 2>&1 &
            echo AP_FIRMWARE_REBOOT_REQUIRED=1
        """.trimIndent())
        // The marker line is printed only after every check, the test run and the detached start
        // have succeeded.
        check("AP_FIRMWARE_REBOOT_REQUIRED=1" in out) { "لم يتأكد بدء تثبيت السوفت؛ افحص الجهاز قبل إعادة المحاولة" }
        return if (prepared.standalone)
            "تم إرسال تحديث السوفت فقط دون برمجة أو تحديث محمّل الإقلاع. انتظر إعادة تشغيل الجهاز. النسخة الاحتياطية: ${prepared.backup}\n$out"
        else
            "تم إرسال السوفت وإعدادات العميل. ستُطبّق تلقائياً بعد الإقلاع. النسخة الاحتياطية على الجوال: ${prepared.backup}\n$out"
    }

    // Writes the file and syncs it to storage before returning
    private fun durable(file: File, bytes: ByteArray) {
        // Syncing the descriptor makes the bytes reach storage before the next step relies on
        // them.
        file.outputStream().use { it.write(bytes); it.fd.sync() }
    }
}
