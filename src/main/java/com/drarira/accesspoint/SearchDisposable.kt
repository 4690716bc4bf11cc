/*
 * When the owning effect leaves composition, stops any running search by cancelling both its
 * control object and its coroutine job.
 */
package com.drarira.accesspoint

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class SearchDisposable(
    private val searchControl: MutableState<SearchControl?>,
    private val searchJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null holder is skipped, so dispose also works before any search has started.
        searchControl.value?.cancel()
        searchJob.value?.cancel()
    }
}
