/*
 * Deletes a saved router profile off the main thread, then updates the Compose state behind the
 * profile form. The store call runs on the IO dispatcher inside runCatching, so an exception from
 * it becomes a failure result instead of propagating. On success, the returned book replaces the
 * shown one and fillProfile refills or clears the form fields. Each branch then sets a message,
 * and busy is reset last.
 */
package com.drarira.accesspoint

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteProfile(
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
    // runCatching sits inside withContext, so the exception is captured on IO, and the result is
    // handled back on the caller's dispatcher, where the state writes happen.
    val result = withContext(Dispatchers.IO) { runCatching { profileStore.delete(profile.id) } }
    // saved is the book returned by delete; if its selected id matches no remaining profile,
    // firstOrNull passes null to fillProfile.
    result.onSuccess { saved ->
        profileBook.value = saved
        // Load the profile the store now marks as selected, or clear the form if none is left.
        fillProfile(
            profile = saved.profiles.firstOrNull { it.id == saved.selected },
            profileId = profileId,
            profileName = profileName,
            networkNameOverride = networkNameOverride,
            routerHost = routerHost,
            routerUser = routerUser,
            routerPassword = routerPassword,
            routerPort = routerPort,
            store = store,
            pending = pending,
            info = info,
            candidate = candidate,
            selectedInterface = selectedInterface,
            knownAddresses = knownAddresses,
            manualIp = manualIp,
            apPassword = apPassword,
            addressMenu = addressMenu,
            interfacesOpen = interfacesOpen,
            routerState = routerState,
            routerError = routerError,
            apState = apState,
            apError = apError,
            log = log,
            status = status,
        )
        profileMessage.value = "تم حذف الميكروتك المحفوظ."
    }
    // On failure, profileBook and the form fields keep their old values and only the message
    // changes.
    result.onFailure { profileMessage.value = "تعذر حذف البيانات المحفوظة." }
    // This runs after both branches, so busy clears whether the deletion succeeded or failed.
    busy.value = false
}
