/*
 * Runs license sync automatically while the activity is resumed and no work is in progress.
 * Lifecycle resumes, validated-network changes, a one-minute timer and the working flag turning
 * false all post false to one conflated channel, while manual refresh requests post true. A single
 * loop drains that channel, applies gating and throttling, then calls store.sync on the IO
 * dispatcher and reports progress, outcome and a revision bump through LicenseSyncState. The
 * throttle state lives in local variables of that loop.
 */
package com.drarira.accesspoint

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

@Composable
fun AutoLicenseSync(working: Boolean) {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val connectivity = remember { activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    // Conflated, so a burst of triggers collapses into at most one pending value and one sync
    // check.
    val trigger = remember { Channel<Boolean>(Channel.CONFLATED) }
    // Lets the long-lived loop read the latest working value without restarting the
    // LaunchedEffect.
    val currentWorking by rememberUpdatedState(working)
    DisposableEffect(activity) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) trigger.trySend(false)
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) trigger.trySend(false)
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver)
        connectivity.registerDefaultNetworkCallback(callback)
        // Posts an initial trigger so a check runs as soon as the observers are registered.
        trigger.trySend(false)
        onDispose {
            activity.lifecycle.removeObserver(lifecycleObserver)
            connectivity.unregisterNetworkCallback(callback)
        }
    }
    LaunchedEffect(working) { if (!working) trigger.trySend(false) }
    LaunchedEffect(Unit) {
        val manualReceiver = launch { for (ignored in LicenseSyncState.refreshRequests) trigger.send(true) }
        val periodicReceiver = launch {
            while (true) {
                delay(60_000)
                trigger.trySend(false)
            }
        }
        // Negative starting values keep the first attempt from being throttled: now minus -60000
        // is at least 60000, which passes the 30 s gap.
        var lastAttemptAt = -60_000L
        var lastSuccessAt = -900_000L
        var lastNetwork: Network? = null
        try {
            for (manual in trigger) {
                // Skipped triggers are dropped rather than queued; a later resume or network event
                // posts a new one.
                if (currentWorking || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) continue
                val network = connectivity.activeNetwork
                val capabilities = network?.let { connectivity.getNetworkCapabilities(it) }
                if (network == null || capabilities == null ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    if (manual) {
                        LicenseSyncState.message.value = "لا يوجد اتصال بالإنترنت؛ لم تتغير الصلاحيات المحفوظة."
                    }
                    continue
                }
                val now = SystemClock.elapsedRealtime()
                // Example: on the same network with no pending request, a success 5 minutes ago
                // gives 300000 < 900000, so automatic triggers are skipped. With a pending
                // request, the window shrinks to 30 s.
                val samePeriodicWindow = network == lastNetwork &&
                    now - lastSuccessAt < if (LicenseStore.get(context).requestPending()) 30_000L else 15 * 60_000L
                // Manual triggers bypass both the 30 s gap and the success window.
                if (!manual && (now - lastAttemptAt < 30_000L || samePeriodicWindow)) continue
                val store = LicenseStore.get(context)
                if (!store.configured() || !store.activated()) continue
                // Set before the sync runs, so failed attempts still space retries at least 30 s
                // apart.
                lastAttemptAt = now
                lastNetwork = network
                LicenseSyncState.message.value = "جارٍ مزامنة الترخيص تلقائيًا…"
                LicenseSyncState.refreshing.value = true
                val result = withContext(Dispatchers.IO) { store.sync("") }
                LicenseSyncState.refreshing.value = false
                // Only a success moves lastSuccessAt, so after a failure only the 30 s attempt gap
                // limits retries.
                if (result.isSuccess) lastSuccessAt = SystemClock.elapsedRealtime()
                LicenseSyncState.message.value = if (result.isSuccess) {
                    "تم تحديث الترخيص والصلاحيات"
                } else {
                    "تعذرت المزامنة؛ سنعيد المحاولة تلقائيًا. يستمر العمل ضمن الصلاحية المحفوظة."
                }
                // Bumped after every attempt, whether it succeeded or failed.
                LicenseSyncState.revision.value += 1
            }
        } finally {
            periodicReceiver.cancel()
            manualReceiver.cancel()
            LicenseSyncState.refreshing.value = false
        }
    }
}
