package com.drarira.accesspoint

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Verifies the pending device through the router, records it as completed and then searches for the next device.
internal suspend fun verifyPending(
    preferences: SharedPreferences,
    pending: MutableState<PendingDevice?>,
    status: MutableState<String>,
    login: RouterLogin,
    context: Context,
    completed: MutableState<Set<String>>,
    candidate: MutableState<Candidate?>,
    manualIp: MutableState<String>,
    number: MutableState<String>,
    reprogram: Boolean,
    apPassword: MutableState<String>,
    apUser: MutableState<String>,
    log: MutableState<String>
) {
    val job = pending.value ?: return
    status.value = "جارٍ التحقق من هوية الجهاز وعنوانه الجديد وأسماء البث..."
    val outcome = withContext(Dispatchers.IO) { runCatching {
        MikrotikClient.through(login, job.settings.ip) { port ->
            Unit.apply {
                val result = SshProbe.verify(
                    job.settings, job.settings.password, "127.0.0.1", port,
                    job.device.mac, job.firmware,
                    !job.settingsOnly
                )
                // Any result other than Connected throws, so runCatching reports it as a failure.
                if (result !is ProbeResult.Connected) {
                    throw IllegalStateException((result as ProbeResult.Failed).message)
                }
                LicenseStore.get(context).verified(job.device.mac)
            }
        }
    } }
    // On failure the pending job is kept and nothing is counted, so verification can simply be
    // retried.
    outcome.onFailure {
        status.value = "لم يتأكد النجاح؛ توقف التسلسل ولم يُحتسب الجهاز. افحص مسار العنوان الجديد ثم أعد التحقق."
        log.value = it.message.orEmpty()
        return
    }
    val updated = completed.value + job.device.mac
    // commit() writes synchronously, and the MAC set and the removal of "pending" are saved
    // together, so the in-memory state below changes only after both are on disk.
    if (!preferences.edit().putStringSet("macs", updated).remove("pending").commit()) {
        status.value = "نجح التحقق لكن تعذر حفظ السجل؛ أعد التحقق قبل الانتقال."
        return
    }
    completed.value = updated
    pending.value = null
    candidate.value = null
    // Single-device jobs stop here and never search for another device.
    if (job.single) {
        manualIp.value = job.settings.ip
        status.value = "تمت إعادة البرمجة والتحقق بنجاح."
        return
    }
    val following = ApNumbering.next(job.settings.number)
    // When the numbering range is exhausted, the field keeps the current number.
    number.value = (following ?: job.settings.number).toString()
    status.value = "تم التحقق من الأكسس ${job.settings.number}. جارٍ البحث عن جهاز مختلف..."
    if (following == null) {
        status.value = "تم التحقق من الجهاز. انتهى نطاق الأرقام عند 2599؛ اختر رقماً جديداً قبل المتابعة."
        return
    }
    runCatching { discover(reprogram, manualIp, login, apPassword, apUser, completed) }
        .onSuccess {
        candidate.value = it
        status.value = "تم العثور على الجهاز التالي. راجع رقمه ثم اضغط برمجة الجهاز."
    }.onFailure {
        status.value = "نجحت البرمجة والتحقق. لم يُكتشف جهاز جديد؛ اضغط البحث للمحاولة مجدداً."
        log.value = it.message.orEmpty()
    }
}
