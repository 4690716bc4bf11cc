/*
 * Renders the router section of the access-point screen: connection fields, profile save and
 * delete buttons, a Connect button and, once connected, an interface picker. Every value is a
 * hoisted MutableState owned by the caller, so this function only reads and writes shared state.
 * Save and Connect set busy and then launch saveRouterProfile or connectRouter on the given scope.
 * The interface picker appears only while info is non-null, and InterfaceMenuContent receives the
 * same shared state objects.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MikrotikPanelContent(
    locked: Boolean,
    scope: CoroutineScope,
    login: RouterLogin,
    selectedInterface: MutableState<String>,
    profileName: MutableState<String>,
    routerHost: MutableState<String>,
    info: MutableState<RouterInfo?>,
    candidate: MutableState<Candidate?>,
    routerUser: MutableState<String>,
    routerPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    routerPort: MutableState<String>,
    profileStore: RouterProfiles,
    profileId: MutableState<String?>,
    profileBook: MutableState<RouterProfileBook>,
    profileMessage: MutableState<String>,
    deletingProfile: MutableState<RouterProfile?>,
    routerState: MutableState<Int>,
    routerError: MutableState<String>,
    status: MutableState<String>,
    log: MutableState<String>,
    interfacesOpen: MutableState<Boolean>,
    reprogram: Boolean,
    manualIp: MutableState<String>,
    apUser: MutableState<String>,
    apState: MutableState<Int>,
    apError: MutableState<String>,
    searchControl: MutableState<SearchControl?>,
    searching: MutableState<Boolean>,
    apPassword: MutableState<String>,
    completed: MutableState<Set<String>>,
    searchJob: MutableState<Job?>
) {
    Text("الاتصال بالميكروتك", fontWeight = FontWeight.Bold)
    Field("اسم الشبكة لحفظ الميكروتك", profileName.value, { profileName.value = it }, enabled = !locked)
    // Changing host, user, password or port clears info and candidate, which hides the interface
    // section below until Connect is pressed again, so results from the previous router are not
    // shown against new details.
    Field("عنوان IP للميكروتك", routerHost.value, { routerHost.value = it; info.value = null; candidate.value = null }, enabled = !locked)
    Field("اسم المستخدم", routerUser.value, { routerUser.value = it; info.value = null; candidate.value = null }, enabled = !locked)
    // The password is masked, and this field's enabled flag follows busy rather than locked,
    // unlike the other fields.
    Field("كلمة مرور الميكروتك", routerPassword.value, { routerPassword.value = it; info.value = null; candidate.value = null }, password = true, enabled = !busy.value)
    Field("منفذ SSH · الافتراضي 22", routerPort.value, { routerPort.value = it; info.value = null; candidate.value = null }, enabled = !locked)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The profile keeps the current profileId when one is loaded and gets a fresh random UUID
        // otherwise. Name, host and user are trimmed, but the password is stored exactly as typed.
        // A port that is not a number falls back to 0, so "abc" or "" both give port 0.
        OutlinedButton(
            onClick = {
                val profile = RouterProfile(
                    id = profileId.value ?: UUID.randomUUID().toString(),
                    name = profileName.value.trim(),
                    host = routerHost.value.trim(),
                    username = routerUser.value.trim(),
                    password = routerPassword.value,
                    port = routerPort.value.toIntOrNull() ?: 0
                )
                busy.value = true
                scope.launch {
                    // busy is set before the coroutine starts, which immediately disables the
                    // Connect button and the password field while the save runs.
                    saveRouterProfile(profileStore, profile, profileBook, profileId, profileMessage, busy)
                }
            },
            enabled = !locked
        ) {
            ProfileSaveLabel(profileId)
        }
        // Delete is shown only while a profile is loaded. Clicking it records that profile in
        // deletingProfile by matching its id in the current book; if no profile matches, null is
        // stored.
        if (profileId.value != null) {
            TextButton(
                onClick = {
                    deletingProfile.value = profileBook.value.profiles.firstOrNull { it.id == profileId.value }
                },
                enabled = !locked
            ) {
                Text("حذف")
            }
        }
    }
    if (profileMessage.value.isNotEmpty()) {
        Text(profileMessage.value, fontSize = 12.sp)
    }
    // Before connecting, the previous result, candidate and error are cleared and routerState is
    // set to 1 with a connecting status. The UI therefore shows the attempt straight away, before
    // connectRouter runs in the coroutine.
    Button(
        onClick = {
        busy.value = true
        info.value = null
        candidate.value = null
        routerState.value = 1
        routerError.value = ""
        status.value = "جارٍ الاتصال..."
        scope.launch {
            connectRouter(login, info, log, routerState, selectedInterface, status, routerError, busy)
        }
        },
        modifier = Modifier.fillMaxWidth(), enabled = !busy.value
    ) {
        Text("الاتصال")
    }
    // The interface choice is offered only after a connection has filled info.
    if (info.value != null) {
        Text("المنفذ الموجود عليه الأكسس", fontWeight = FontWeight.Bold)
        OutlinedButton(
            onClick = { interfacesOpen.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !locked
        ) {
            InterfaceSelectorLabel(selectedInterface)
        }
        // The menu's visibility is driven entirely by interfacesOpen: the button above sets it to
        // true and dismissing the menu sets it to false.
        DropdownMenu(interfacesOpen.value, onDismissRequest = { interfacesOpen.value = false }) {
            // The menu content receives the same state objects as this panel, so choices made in
            // the menu update the fields and status shown here.
            InterfaceMenuContent(
                info = info,
                selectedInterface = selectedInterface,
                reprogram = reprogram,
                locked = locked,
                manualIp = manualIp,
                apUser = apUser,
                scope = scope,
                login = login,
                candidate = candidate,
                interfacesOpen = interfacesOpen,
                apState = apState,
                apError = apError,
                busy = busy,
                status = status,
                searchControl = searchControl,
                searching = searching,
                apPassword = apPassword,
                completed = completed,
                log = log,
                searchJob = searchJob
            )
        }
    }
}

/**
 * Shows the selected interface, or a prompt when the value is empty or whitespace only, with a
 * dropdown arrow at the far end.
 */
@Composable
private fun InterfaceSelectorLabel(selectedInterface: MutableState<String>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(selectedInterface.value.ifBlank { "اختر منفذ الأكسس" })
        Text("▾")
    }
}
