/*
 * Builds the provisioning payload by prefixing a script with quoted settings as shell arguments,
 * and holds an init service that runs the job once on boot, recording RUNNING, OK, FAILED or
 * INTERRUPTED in a result file.
 */
package com.drarira.accesspoint

object FirmwareJob {
    fun script(settings: ApSettings, mac: String, provisionScript: String): ByteArray {
        require(settings.error() == null)
        // Only six lowercase hex pairs joined by colons pass.
        require(mac.matches(Regex("[0-9a-f]{2}(:[0-9a-f]{2}){5}")))
        val parameters = listOf(
            settings.number.toString(), settings.ip, settings.ssid5, settings.ssid2,
            settings.password, mac, "network"
        ).joinToString(" ") { shellQuote(it) }
        // set -- makes the seven values $1 through $7 for the script that follows.
        return "set -- $parameters\n$provisionScript".toByteArray()
    }

    val service = """#!/bin/sh /etc/rc.common
START=99
start() {
    [ -f /root/logist-job.sh ] || return 0
    if [ -f /root/logist-job-started ]; then
        echo 'INTERRUPTED: inspect /root/logist-job.log before retrying' > /root/logist-job-result
        return 1
    fi
    umask 077
    echo RUNNING > /root/logist-job-result
    touch /root/logist-job-started
    sync
    if /bin/sh /root/logist-job.sh > /root/logist-job.log 2>&1; then
        echo OK > /root/logist-job-result
        rm -f /root/logist-job.sh /root/logist-job-started /etc/rc.d/S99logist-provision /etc/init.d/logist-provision
        sync
    else
        echo FAILED > /root/logist-job-result
        sync
        return 1
    fi
}
"""
}
