package com.drarira.accesspoint

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * Each of these pairs only reads or writes value, with no checks of its own. Writing through them
 * notifies Compose readers exactly as assigning value directly would.
 */
private fun profileBook(delegate: MutableState<RouterProfileBook>) = delegate.value
private fun MutableState<RouterProfileBook>.profileBook() = profileBook(this)
private fun setProfileBook(delegate: MutableState<RouterProfileBook>, value: RouterProfileBook) {
    delegate.value = value
}
private fun MutableState<RouterProfileBook>.setProfileBook(value: RouterProfileBook) {
    setProfileBook(this, value)
}

private fun profileId(delegate: MutableState<String?>) = delegate.value
private fun MutableState<String?>.profileId() = profileId(this)
private fun setProfileId(delegate: MutableState<String?>, value: String?) {
    delegate.value = value
}
private fun MutableState<String?>.setProfileId(value: String?) {
    setProfileId(this, value)
}

private fun profileName(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.profileName() = profileName(this)
private fun setProfileName(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setProfileName(value: String) {
    setProfileName(this, value)
}

private fun profileMessage(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.profileMessage() = profileMessage(this)
private fun setProfileMessage(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setProfileMessage(value: String) {
    setProfileMessage(this, value)
}

private fun deletingProfile(delegate: MutableState<RouterProfile?>) = delegate.value
private fun MutableState<RouterProfile?>.deletingProfile() = deletingProfile(this)
private fun setDeletingProfile(delegate: MutableState<RouterProfile?>, value: RouterProfile?) {
    delegate.value = value
}
private fun MutableState<RouterProfile?>.setDeletingProfile(value: RouterProfile?) {
    setDeletingProfile(this, value)
}

/**
 * Compose sees only a new value being assigned. A changed set must be written as a new Set,
 * because altering the contents of the current one would not be observed.
 */
private fun completed(delegate: MutableState<Set<String>>) = delegate.value
private fun MutableState<Set<String>>.completed() = completed(this)
private fun setCompleted(delegate: MutableState<Set<String>>, value: Set<String>) {
    delegate.value = value
}
private fun MutableState<Set<String>>.setCompleted(value: Set<String>) {
    setCompleted(this, value)
}

private fun routerHost(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.routerHost() = routerHost(this)
private fun setRouterHost(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setRouterHost(value: String) {
    setRouterHost(this, value)
}

private fun routerUser(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.routerUser() = routerUser(this)
private fun setRouterUser(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setRouterUser(value: String) {
    setRouterUser(this, value)
}

private fun routerPassword(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.routerPassword() = routerPassword(this)
private fun setRouterPassword(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setRouterPassword(value: String) {
    setRouterPassword(this, value)
}

private fun routerPort(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.routerPort() = routerPort(this)
private fun setRouterPort(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setRouterPort(value: String) {
    setRouterPort(this, value)
}

private fun apPassword(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.apPassword() = apPassword(this)
private fun setApPassword(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setApPassword(value: String) {
    setApPassword(this, value)
}

private fun apUser(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.apUser() = apUser(this)
private fun setApUser(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setApUser(value: String) {
    setApUser(this, value)
}

private fun manualIp(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.manualIp() = manualIp(this)
private fun setManualIp(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setManualIp(value: String) {
    setManualIp(this, value)
}

/**
 * The same applies to this list: replace it with a new List to update readers.
 */
private fun knownAddresses(delegate: MutableState<List<String>>) = delegate.value
private fun MutableState<List<String>>.knownAddresses() = knownAddresses(this)
private fun setKnownAddresses(delegate: MutableState<List<String>>, value: List<String>) {
    delegate.value = value
}
private fun MutableState<List<String>>.setKnownAddresses(value: List<String>) {
    setKnownAddresses(this, value)
}

private fun addressMenu(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.addressMenu() = addressMenu(this)
private fun setAddressMenu(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setAddressMenu(value: Boolean) {
    setAddressMenu(this, value)
}

private fun routerState(delegate: MutableState<Int>) = delegate.value
private fun MutableState<Int>.routerState() = routerState(this)
private fun setRouterState(delegate: MutableState<Int>, value: Int) {
    delegate.value = value
}
private fun MutableState<Int>.setRouterState(value: Int) {
    setRouterState(this, value)
}

private fun routerError(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.routerError() = routerError(this)
private fun setRouterError(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setRouterError(value: String) {
    setRouterError(this, value)
}

private fun apState(delegate: MutableState<Int>) = delegate.value
private fun MutableState<Int>.apState() = apState(this)
private fun setApState(delegate: MutableState<Int>, value: Int) {
    delegate.value = value
}
private fun MutableState<Int>.setApState(value: Int) {
    setApState(this, value)
}

private fun apError(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.apError() = apError(this)
private fun setApError(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setApError(value: String) {
    setApError(this, value)
}

private fun showLog(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.showLog() = showLog(this)
private fun setShowLog(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setShowLog(value: Boolean) {
    setShowLog(this, value)
}

private fun number(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.number() = number(this)
private fun setNumber(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setNumber(value: String) {
    setNumber(this, value)
}

private fun networkNameOverride(delegate: MutableState<String?>) = delegate.value
private fun MutableState<String?>.networkNameOverride() = networkNameOverride(this)
private fun setNetworkNameOverride(delegate: MutableState<String?>, value: String?) {
    delegate.value = value
}
private fun MutableState<String?>.setNetworkNameOverride(value: String?) {
    setNetworkNameOverride(this, value)
}

private fun info(delegate: MutableState<RouterInfo?>) = delegate.value
private fun MutableState<RouterInfo?>.info() = info(this)
private fun setInfo(delegate: MutableState<RouterInfo?>, value: RouterInfo?) {
    delegate.value = value
}
private fun MutableState<RouterInfo?>.setInfo(value: RouterInfo?) {
    setInfo(this, value)
}

private fun selectedInterface(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.selectedInterface() = selectedInterface(this)
private fun setSelectedInterface(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setSelectedInterface(value: String) {
    setSelectedInterface(this, value)
}

private fun interfacesOpen(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.interfacesOpen() = interfacesOpen(this)
private fun setInterfacesOpen(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setInterfacesOpen(value: Boolean) {
    setInterfacesOpen(this, value)
}

private fun busy(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.busy() = busy(this)
private fun setBusy(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setBusy(value: Boolean) {
    setBusy(this, value)
}

private fun searchJob(delegate: MutableState<Job?>) = delegate.value
private fun MutableState<Job?>.searchJob() = searchJob(this)
private fun setSearchJob(delegate: MutableState<Job?>, value: Job?) {
    delegate.value = value
}
private fun MutableState<Job?>.setSearchJob(value: Job?) {
    setSearchJob(this, value)
}

private fun searchControl(delegate: MutableState<SearchControl?>) = delegate.value
private fun MutableState<SearchControl?>.searchControl() = searchControl(this)
private fun setSearchControl(delegate: MutableState<SearchControl?>, value: SearchControl?) {
    delegate.value = value
}
private fun MutableState<SearchControl?>.setSearchControl(value: SearchControl?) {
    setSearchControl(this, value)
}

private fun searching(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.searching() = searching(this)
private fun setSearching(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setSearching(value: Boolean) {
    setSearching(this, value)
}

private fun status(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.status() = status(this)
private fun setStatus(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setStatus(value: String) {
    setStatus(this, value)
}

private fun candidate(delegate: MutableState<Candidate?>) = delegate.value
private fun MutableState<Candidate?>.candidate() = candidate(this)
private fun setCandidate(delegate: MutableState<Candidate?>, value: Candidate?) {
    delegate.value = value
}
private fun MutableState<Candidate?>.setCandidate(value: Candidate?) {
    setCandidate(this, value)
}

// Restores the pending device saved in preferences when it belongs to the router in the form.
private fun pendingForRouter(
    store: SharedPreferences,
    routerHost: MutableState<String>,
    routerUser: MutableState<String>,
    routerPort: MutableState<String>
): PendingDevice? {
    // With no saved entry there is nothing to restore, and this returns null.
    val saved = store.getString("pending", null) ?: return null
    // Only a saved entry whose host, user and port match the form exactly is restored. The
    // comparison is on the port text, so "22" and "022" do not match. Any other router's entry is
    // ignored but left in the store.
    val json = JSONObject(saved).takeIf {
        it.optString("routerHost") == routerHost.routerHost() &&
            it.optString("routerUser") == routerUser.routerUser() &&
            it.optString("routerPort") == routerPort.routerPort()
    } ?: return null
    // getString and getInt throw JSONException when the key is missing, and so does JSONObject on
    // malformed text. Those fields are therefore required in the saved entry.
    val candidate = Candidate(json.getString("factoryIp"), json.getString("mac"))
    val settings = ApSettings(
        json.getInt("number"),
        json.getString("ip"),
        json.getString("ssid5"),
        json.getString("ssid2"),
        "AP_PASSWORD_PLACEHOLDER"
    )
    // optBoolean yields false for an absent key, so older entries without these flags restore with
    // all three off.
    return PendingDevice(
        candidate,
        settings,
        json.optBoolean("single"),
        json.optBoolean("firmware"),
        json.optBoolean("settingsOnly")
    )
}

private fun pending(delegate: MutableState<PendingDevice?>) = delegate.value
private fun MutableState<PendingDevice?>.pending() = pending(this)
private fun setPending(delegate: MutableState<PendingDevice?>, value: PendingDevice?) {
    delegate.value = value
}
private fun MutableState<PendingDevice?>.setPending(value: PendingDevice?) {
    setPending(this, value)
}

private fun confirm(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.confirm() = confirm(this)
private fun setConfirm(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setConfirm(value: Boolean) {
    setConfirm(this, value)
}

private fun settingsOnly(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.settingsOnly() = settingsOnly(this)
private fun setSettingsOnly(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setSettingsOnly(value: Boolean) {
    setSettingsOnly(this, value)
}

private fun updateSystem(delegate: MutableState<Boolean>) = delegate.value
private fun MutableState<Boolean>.updateSystem() = updateSystem(this)
private fun setUpdateSystem(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun MutableState<Boolean>.setUpdateSystem(value: Boolean) {
    setUpdateSystem(this, value)
}

private fun log(delegate: MutableState<String>) = delegate.value
private fun MutableState<String>.log() = log(this)
private fun setLog(delegate: MutableState<String>, value: String) {
    delegate.value = value
}
private fun MutableState<String>.setLog(value: String) {
    setLog(this, value)
}

/**
 * Loads a profile into the form, or clears it for a new router when profile is null, and resets
 * every connection result. It takes each state separately because it writes them all through their
 * setters.
 */
private fun fillProfile(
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
    profile: RouterProfile?
) {
    // The id becomes null for a new router, so later code can tell an unsaved entry from a loaded
    // one.
    profileId.setProfileId(profile?.id)
    profileName.setProfileName(profile?.name.orEmpty())
    // The override is cleared on every switch so a name chosen for one router never carries over
    // to the next.
    networkNameOverride.setNetworkNameOverride(null)
    routerHost.setRouterHost(profile?.host.orEmpty())
    // A null profile means a new router. Its user defaults to "admin" and its port to "22", while
    // name, host and password start empty.
    routerUser.setRouterUser(profile?.username ?: "admin")
    routerPassword.setRouterPassword(profile?.password.orEmpty())
    // The port is held as text. The stored Int is converted here so that pendingForRouter can
    // compare it with the saved string.
    routerPort.setRouterPort(profile?.port?.toString() ?: "22")
    // This must come after the host, user and port setters above, because pendingForRouter reads
    // those states. Called earlier, it would match against the previous profile's router.
    pending.setPending(pendingForRouter(store, routerHost, routerUser, routerPort))
    // Everything from here down is per-connection result. It is reset so nothing found on the
    // previous router stays on screen for this one.
    info.setInfo(null)
    candidate.setCandidate(null)
    selectedInterface.setSelectedInterface("")
    knownAddresses.setKnownAddresses(emptyList())
    manualIp.setManualIp("")
    apPassword.setApPassword("")
    addressMenu.setAddressMenu(false)
    interfacesOpen.setInterfacesOpen(false)
    // Both state codes go back to 0, and their error texts are emptied alongside them. A stale
    // error then cannot sit next to a fresh state.
    routerState.setRouterState(0)
    routerError.setRouterError("")
    apState.setApState(0)
    apError.setApError("")
    log.setLog("")
    // The status text depends on whether a profile was loaded, and only the loaded case names it.
    status.setStatus(
        if (profile == null) {
            "أدخل بيانات الميكروتك الجديد."
        } else {
            "تم تحميل بيانات ${profile.name}. اضغط اتصال."
        }
    )
}

/**
 * State is read-only, so this one has a getter and no setter. The value can only be changed by
 * whoever holds the mutable side.
 */
private fun permissionRevision(delegate: State<Int>) = delegate.value
private fun State<Int>.permissionRevision() = permissionRevision(this)
