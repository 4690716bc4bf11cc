/*
 * Shows the saved router profiles as a row of chips, with a button that blanks the form and a chip
 * click that loads a profile into it. Every form field is a MutableState owned by the caller and
 * handed in, so this class only reads and writes shared state. Both actions write that state
 * through fillProfile. The new-entry button passes null as the profile, and a chip click passes
 * the profile the store reports as selected. A chip click sets busy, launches loadProfile on the
 * given scope, and loadProfile clears busy when the store call returns.
 */
package com.drarira.accesspoint

import android.content.SharedPreferences
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Saved router profiles section: a header with a reset button and a scrollable row of profile chips.
internal class MikrotikScreenContent(private val store: SharedPreferences, private val selectedInterface: MutableState<String>, private val manualIp: MutableState<String>, private val busy: MutableState<Boolean>, private val profileId: MutableState<String?>, private val profileName: MutableState<String>, private val networkNameOverride: MutableState<String?>, private val routerHost: MutableState<String>, private val routerUser: MutableState<String>, private val routerPassword: MutableState<String>, private val routerPort: MutableState<String>, private val pending: MutableState<PendingDevice?>, private val info: MutableState<RouterInfo?>, private val candidate: MutableState<Candidate?>, private val knownAddresses: MutableState<List<String>>, private val apPassword: MutableState<String>, private val addressMenu: MutableState<Boolean>, private val interfacesOpen: MutableState<Boolean>, private val routerState: MutableState<Int>, private val routerError: MutableState<String>, private val apState: MutableState<Int>, private val apError: MutableState<String>, private val log: MutableState<String>, private val status: MutableState<String>, private val profileMessage: MutableState<String>, private val profileBook: MutableState<RouterProfileBook>, private val scope: CoroutineScope, private val profileStore: RouterProfiles) {
    /**
     * Declaring invoke as an operator lets the caller render the section by calling the instance
     * like a composable function. Reading busy, profileId and profileBook here makes the section
     * recompose whenever any of them changes.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "المكروتكات المحفوظة",
                    Modifier.padding(top = 12.dp),
                    fontWeight = FontWeight.Bold,
                )
                // The click passes null where a chip passes a profile, then clears profileMessage
                // so no earlier load error stays on screen. The button is disabled while busy, so
                // it cannot overwrite fields while a load is still writing them.
                TextButton(
                    onClick = {
                        fillProfile(
                            profileId,
                            profileName,
                            networkNameOverride,
                            routerHost,
                            routerUser,
                            routerPassword,
                            routerPort,
                            store,
                            pending,
                            info,
                            candidate,
                            selectedInterface,
                            knownAddresses,
                            manualIp,
                            apPassword,
                            addressMenu,
                            interfacesOpen,
                            routerState,
                            routerError,
                            apState,
                            apError,
                            log,
                            status,
                            null,
                        )
                        profileMessage.value = ""
                    },
                    enabled = !busy.value,
                ) {
                    Text("جديد")
                }
            }
            // The hint appears only when the book has no profiles. The chip row below is still
            // emitted in that case, but it is empty.
            if (profileBook.value.profiles.isEmpty()) {
                Text(
                    "احفظ المكروتك ليظهر هنا باسم الشبكة وعنوانه.",
                    fontSize = 12.sp,
                )
            }
            // With horizontal scrolling, any number of chips stays on one line instead of wrapping
            // or being cut off.
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (profile in profileBook.value.profiles) {
                    // The highlight follows the form's current profileId, not the book's selected
                    // field. For example, after the new-entry button runs, no chip is highlighted
                    // unless fillProfile left an id matching a profile.
                    FilterChip(
                        selected = profileId.value == profile.id,
                        onClick = {
                            busy.value = true
                            scope.launch {
                                // busy was set to true synchronously before this launch, so the
                                // next recomposition disables every chip and the button while the
                                // load runs.
                                loadProfile(
                                    profileStore,
                                    profile,
                                    profileBook,
                                    profileId,
                                    profileName,
                                    networkNameOverride,
                                    routerHost,
                                    routerUser,
                                    routerPassword,
                                    routerPort,
                                    store,
                                    pending,
                                    info,
                                    candidate,
                                    selectedInterface,
                                    knownAddresses,
                                    manualIp,
                                    apPassword,
                                    addressMenu,
                                    interfacesOpen,
                                    routerState,
                                    routerError,
                                    apState,
                                    apError,
                                    log,
                                    status,
                                    profileMessage,
                                    busy,
                                )
                            }
                        },
                        label = {
                            Text("${profile.name}\n${profile.host}")
                        },
                        enabled = !busy.value,
                    )
                }
            }
        }
    }
}

/**
 * Selects the profile through the store, then loads the book's selected profile into the form; the
 * twin of deleteProfile. The caller sets busy before calling, and it is cleared here.
 */
@Suppress("LongParameterList")
internal suspend fun loadProfile(
    profileStore: RouterProfiles,
    profile: RouterProfile,
    profileBook: MutableState<RouterProfileBook>,
    profileId: MutableState<String?>,
    profileName: MutableState<String>,
    networkNameOverride: MutableState<String?>,
    routerHost: MutableState<String>,
    routerUser: MutableState<String>,
    routerPassword: MutableState<String>,
    routerPort: MutableState<String>,
    store: SharedPreferences,
    pending: MutableState<PendingDevice?>,
    info: MutableState<RouterInfo?>,
    candidate: MutableState<Candidate?>,
    selectedInterface: MutableState<String>,
    knownAddresses: MutableState<List<String>>,
    manualIp: MutableState<String>,
    apPassword: MutableState<String>,
    addressMenu: MutableState<Boolean>,
    interfacesOpen: MutableState<Boolean>,
    routerState: MutableState<Int>,
    routerError: MutableState<String>,
    apState: MutableState<Int>,
    apError: MutableState<String>,
    log: MutableState<String>,
    status: MutableState<String>,
    profileMessage: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The store call runs on Dispatchers.IO. withContext then resumes in the launching scope's
    // context, so the state writes below happen there and not on the IO pool.
    val result = withContext(Dispatchers.IO) { selectProfileResult(profileStore, profile) }
    // On success, the returned book replaces the whole profileBook state, so chip labels and order
    // reflect the store's latest copy.
    result.onSuccess { saved ->
        profileBook.value = saved
        // The form is filled from the profile whose id equals saved.selected, not from the clicked
        // argument, so it shows what the store actually selected. If no id matches, firstOrNull
        // gives null, the same value the new-entry button passes.
        fillProfile(
            profileId, profileName, networkNameOverride, routerHost, routerUser, routerPassword, routerPort, store, pending, info,
            candidate, selectedInterface, knownAddresses, manualIp, apPassword, addressMenu, interfacesOpen, routerState,
            routerError, apState, apError, log, status, saved.profiles.firstOrNull { it.id == saved.selected },
        )
        // Clearing the message here removes a failure text left by an earlier load once a later
        // one succeeds.
        profileMessage.value = ""
    }
    // On failure, profileBook and the form fields are left as they were, and only the message
    // changes.
    result.onFailure { profileMessage.value = "تعذر تحميل بيانات الميكروتك المحفوظة." }
    // This runs after either branch, so the controls are enabled again whether the Result is a
    // success or a failure.
    busy.value = false
}
