/*
 * Holds shared license sync state; the conflated channel keeps only the latest pending refresh
 * request.
 */
package com.drarira.accesspoint

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

object LicenseSyncState {
    val revision = MutableStateFlow(0)
    val refreshing = MutableStateFlow(false)
    val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    val message = MutableStateFlow("تتم مزامنة الترخيص تلقائيًا عند توفر الإنترنت")
}
