/*
 * Connects to an access point over SSH with password login and runs one of two provisioning flows.
 * firmwareOnly checks the license, has FirmwareUpdater prepare an image, reserves the license
 * features and then launches the update. apply first runs the given script in "check" mode, then
 * optionally prepares firmware and a bootloader update, reserves features, and finally either
 * launches the firmware or reruns the script in "reboot" or "network" mode. In both flows the
 * license check comes before connecting, the reservation comes only after preparation, and the
 * session is disconnected in a finally block.
 */
package com.drarira.accesspoint

import android.content.Context
import com.jcraft.jsch.JSch

object Provisioner {
    fun firmwareOnly(
        host: String,
        username: String,
        password: String,
        context: Context,
        expectedMac: String,
        keepSettings: Boolean,
        progress: (String) -> Unit
    ): String {
        // The same set is passed to both checkAccess and reserve, so the two stay in step.
        val features = setOf("direct", "firmware_only")
        val license = LicenseStore.get(context)
        license.checkAccess(expectedMac, features)
        // Unlike apply, this flow always uses port 22.
        val session = JSch().getSession(username.trim(), host.trim(), 22)
        return try {
            session.setConfig("StrictHostKeyChecking", "no")
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            session.setPassword(password)
            // The timeout bounds socket reads on the session, while connect(8_000) bounds only the
            // initial connection.
            session.timeout = 15_000
            session.connect(8_000)
            // A null result returns this message early, skipping both the reservation and the
            // launch.
            val prepared = FirmwareUpdater.prepare(
                context = context,
                session = session,
                settings = null,
                mac = expectedMac,
                script = "",
                progress = progress,
                standalone = true,
                keepSettings = keepSettings
            ) ?: return "سوفت لوجست المطلوب موجود بالفعل؛ لم تتغير الإعدادات أو محمّل الإقلاع."
            // The reservation happens only once prepare has returned an image to install.
            license.reserve(expectedMac, features)
            FirmwareUpdater.launch(session, prepared)
        } finally {
            session.disconnect()
        }
    }

    fun apply(
        host: String,
        username: String,
        password: String,
        script: String,
        settings: ApSettings,
        context: Context,
        port: Int = 22,
        expectedMac: String,
        updateSystem: Boolean = false,
        updateBootloader: Boolean = true,
        requiredFeatures: Set<String> = setOf("direct"),
        progress: (String) -> Unit = {}
    ): String {
        require(settings.error() == null)
        // A system update needs the bootloader path, so updateSystem=true with
        // updateBootloader=false fails here.
        require(updateBootloader || !updateSystem) { "تحديث النظام المدمج يتطلب مسار الإقلاع المتوافق" }
        // Example: the default {"direct"} with updateSystem=true becomes {"direct","firmware"},
        // and with updateBootloader=false it becomes {"direct","settings_only"}.
        LicenseStore.get(context).checkAccess(
            expectedMac,
            requiredFeatures +
                (if (updateSystem) setOf("firmware") else emptySet()) +
                (if (!updateBootloader) setOf("settings_only") else emptySet())
        )
        // This order fixes the script's positional parameters $1..$6, and buildInput appends the
        // mode as $7.
        val args = listOf(settings.number.toString(), settings.ip, settings.ssid5, settings.ssid2, settings.password, expectedMac)
        val session = JSch().getSession(username.trim(), host.trim(), port)
        try {
            session.setConfig("StrictHostKeyChecking", "no")
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive")
            session.setPassword(password)
            session.timeout = 15_000
            session.connect(8_000)
            progress("جارٍ فحص الإعدادات قبل تحديث الإقلاع...")
            val preflight = ApRemote.exec(session, "sh -s", buildInput(args, script, "check"))
            // Nothing is written unless the preflight output contains the marker.
            check(preflight.contains("AP_PREFLIGHT_OK")) { "فشل فحص الإعدادات؛ لم تتم الكتابة" }
            val firmware = if (updateSystem) {
                FirmwareUpdater.prepare(context.applicationContext, session, settings, expectedMac, script, progress)
            } else null
            // This recomputes the same feature set that was checked, so the two expressions must
            // change together.
            LicenseStore.get(context).reserve(
                expectedMac,
                requiredFeatures + (if (updateSystem) setOf("firmware") else emptySet()) + (if (!updateBootloader) setOf("settings_only") else emptySet())
            )
            val boot = if (updateBootloader)
                BootloaderUpdater.prepare(context.applicationContext, session, expectedMac, progress)
            else BootloaderResult(false, "حفظ الإعدادات فقط؛ لم يتم تحميل أو تحديث محمّل الإقلاع")
            // Only the text before the delimiter is shown, or the whole message if the delimiter
            // is absent.
            progress(boot.message.substringBefore(". النسخة"))
            return try {
                if (firmware != null) {
                    progress("جارٍ بدء تحديث النظام؛ لا تفصل الكهرباء. سيطبق الأكسس إعدادات العميل بعد الإقلاع تلقائياً")
                    boot.message + "\n" + FirmwareUpdater.launch(session, firmware)
                } else {
                    progress("جارٍ حفظ الإعدادات السابقة وضبط الأكسس...")
                    // A changed bootloader selects "reboot" mode, and an unchanged one selects
                    // "network".
                    val flow = buildInput(args, script, if (boot.changed) "reboot" else "network")
                    boot.message + "\n" + ApRemote.exec(session, "sh -s", flow)
                }
            } catch (e: Exception) {
                // The bootloader outcome is kept in the error, because that step has already run.
                throw IllegalStateException(boot.message + "\nلم يتأكد اكتمال الإعدادات: " + e.message, e)
            }
        } finally {
            session.disconnect()
        }
    }

    // Wraps a value in single quotes for the remote shell, escaping embedded single quotes.
    private fun quoteArg(value: String): String =
        "'" + value.replace("'", "'\"'\"'") + "'"

    // Prefixes the script with "set --" so the arguments and mode become its positional parameters.
    private fun buildInput(args: List<String>, script: String, mode: String): ByteArray =
        ("set -- " + (args + mode).joinToString(" ") { quoteArg(it) } + "\n" + script)
            .toByteArray(Charsets.UTF_8)
}
