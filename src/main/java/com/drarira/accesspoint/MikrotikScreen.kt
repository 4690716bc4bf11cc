package com.drarira.accesspoint

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Verifies the pending device and always clears the busy flag afterwards.
@Suppress("LongParameterList")
internal suspend fun runPendingVerification(
    store: SharedPreferences,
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
    log: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The finally block resets busy even when verifyPending throws or the coroutine is cancelled.
    // The exception still propagates to the caller after the reset.
    try {
        verifyPending(
            store,
            pending,
            status,
            login,
            context,
            completed,
            candidate,
            manualIp,
            number,
            reprogram,
            apPassword,
            apUser,
            log,
        )
    } finally {
        setBusy(busy, false)
    }
}
