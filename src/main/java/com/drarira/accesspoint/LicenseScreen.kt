/*
 * Renders a license form that collects a name, network name, phone number and an optional
 * eight-digit code. Three buttons drive LicenseStore syncs: a free trial, an activation request,
 * and code activation. Each sync runs on the IO dispatcher. It then refreshes the status text and
 * the entry flag from the store and, on success, bumps the shared LicenseSyncState revision. A
 * LaunchedEffect keyed on that revision re-reads the store whenever the revision changes and calls
 * onContinue once entry is allowed.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** شاشة الترخيص: تنتقل تلقائيًا إلى المتابعة عند وجود صلاحية دخول سارية. */
@Composable
internal fun LicenseScreen(onContinue: () -> Unit) {
    val context = LocalContext.current
    val store = remember { LicenseStore.get(context) }
    val scope = rememberCoroutineScope()
    // Fields start from the saved profile, and optString gives an empty string for a missing key,
    // so a fresh install starts with blank fields flagged as errors.
    var name by remember { mutableStateOf(store.profile().optString("name")) }
    var code by remember { mutableStateOf("") }
    var network by remember { mutableStateOf(store.profile().optString("networkName")) }
    var phone by remember { mutableStateOf(store.profile().optString("phone")) }
    // Only digits are counted, so "+1 (555) 12-34" has 9 digits and passes despite its separators;
    // the phone field's isError uses the same rule inverted.
    val validProfile = name.isNotBlank() && network.isNotBlank() && phone.count { it.isDigit() } >= 7
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var status by remember { mutableStateOf(store.summary()) }
    var canEnter by remember { mutableStateOf(store.canEnter()) }
    val syncRevision by LicenseSyncState.revision.collectAsState()
    val automaticMessage by LicenseSyncState.message.collectAsState()

    // Also runs on first composition, so a license the store already accepts skips the form
    // immediately.
    LaunchedEffect(syncRevision) {
        status = store.summary()
        canEnter = store.canEnter()
        if (canEnter) onContinue()
    }

    // trial or request selects the sync kind, and with both false the typed code is what gets
    // activated; busy disables every action button until the coroutine ends.
    fun sync(trial: Boolean = false, request: Boolean = false) {
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                store.sync(
                    trial = trial,
                    request = request,
                    name = name,
                    network = network,
                    phone = phone,
                    code = code,
                )
            }
            // A failure shows its exception message, while a success shows the offline-work note,
            // which is replaced below when the store reports a pending request.
            message = result.exceptionOrNull()?.message
                ?: "تمت المزامنة؛ يمكنك العمل دون إنترنت ضمن الصلاحية الموضحة"
            if (result.isSuccess) {
                code = ""
                // Changing the revision restarts the LaunchedEffect above and notifies any other
                // collector of LicenseSyncState.revision.
                LicenseSyncState.revision.value = LicenseSyncState.revision.value + 1
                if (store.requestPending()) {
                    message = "تم إرسال طلبك إلى الإدارة؛ سيتم التفعيل تلقائيًا بعد الموافقة عند توفر الإنترنت."
                }
            }
            status = store.summary()
            canEnter = store.canEnter()
            busy = false
            // Only a successful sync navigates automatically; otherwise the user can still press
            // the continue button if canEnter is true.
            if (result.isSuccess && canEnter) onContinue()
        }
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Image(painterResource(R.drawable.logist_logo), contentDescription = "شعار لوجست نت", modifier = Modifier.size(140.dp).align(Alignment.CenterHorizontally))
        Text("لوجست اكسس", style = MaterialTheme.typography.headlineMedium)
        Text("الترخيص والتجربة المجانية", style = MaterialTheme.typography.titleLarge)
        Panel {
            Text("ابدأ العمل فورًا بصلاحية 30 يومًا أو أدخل رمز الإدارة للتفعيل الفردي.")
            OutlinedTextField(name, { name = it }, label = { Text("الاسم الكامل") }, isError = name.isBlank(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(network, { network = it }, label = { Text("اسم الشركة أو الشبكة") }, isError = network.isBlank(), modifier = Modifier.fillMaxWidth())
            OutlinedTextField(phone, { phone = it }, label = { Text("هاتف التواصل الحقيقي") }, isError = phone.count { it.isDigit() } < 7, modifier = Modifier.fillMaxWidth())
            Button({ sync(trial = true) }, Modifier.fillMaxWidth(), enabled = !busy && validProfile) { Text("تفعيل التجربة المجانية") }
            // Input keeps digits and truncates to eight, so pasting "12-34-56-789" stores
            // "12345678"; the error shows while one to seven digits are present.
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(8) }, label = { Text("رمز الترخيص الفردي الصادر من الإدارة") }, isError = code.isNotBlank() && code.length != 8, modifier = Modifier.fillMaxWidth())
            // The profile is saved before the request sync starts, so it persists even if that
            // network call fails.
            Button({ store.saveProfile(name, network, phone, ""); sync(request = true) }, Modifier.fillMaxWidth(), enabled = !busy && validProfile) { Text("طلب تفعيل للإدارة") }
            Button({ sync() }, Modifier.fillMaxWidth(), enabled = !busy && code.length == 8 && validProfile) { Text("تفعيل الرمز المعتمد") }
            Text(status)
        }
        Text(automaticMessage)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message)
        // Enabled whenever the store allows entry, regardless of whether a sync succeeded in this
        // session.
        Button(onContinue, Modifier.fillMaxWidth(), enabled = !busy && canEnter) { Text("متابعة إلى الخريطة") }
        Text("الترخيص مرتبط بجوال واحد فقط.")
        SelectionContainer { Text("700000000") }
        Text("التفعيل والمزامنة يحتاجان الإنترنت. صلاحيتك المحفوظة تعمل حتى موعد المزامنة التالي.\nالدعم: 700000000")
    }
}
