/*
 * Shows a Compose form for setting up a TP-Link TL-WA801N V6 access point. Each recomposition
 * derives an ApSettings value from the typed AP number and English name: the IP comes from
 * ApNumbering and the SSID from TpLinkNaming. The confirm dialog passes those settings to
 * TpLinkConfirmButton, and a later check button passes the pending settings to verifyAndReport.
 * Both get the raw MutableState holders, so their coroutines can update status, busy, pending,
 * host and password. Busy disables every input and is reported upward through onWorking.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun TpLinkScreen(initialHost: String, initialPassword: String, mac: String, reprogram: Boolean, manual: Boolean, onWorking: (Boolean)->Unit, onBack: ()->Unit) {
    val context = LocalContext.current
    // Read once and kept across recompositions; it seeds the network name and is passed to both
    // the save and check paths.
    val license = remember { LicenseStore.get(context) }
    val scope = rememberCoroutineScope()
    // Holders are kept as MutableState objects, not only delegates, so verifyAndReport and
    // TpLinkConfirmButton can write them from outside this function and trigger recomposition.
    val hostState = remember { mutableStateOf(initialHost) }; var host by hostState
    val passwordState = remember { mutableStateOf(initialPassword) }; var password by passwordState
    var number by remember { mutableStateOf("601") }
    // remember has no key, so these seeds are read once; later changes to the license or to
    // initialHost and initialPassword do not reset fields already shown.
    var network by remember { mutableStateOf(license.networkName()) }
    var englishName by remember { mutableStateOf(TpLinkNaming.english(license.networkName())) }
    // In non-manual mode this literal is the admin password put into the settings; in manual mode
    // it is only the field's starting value.
    var newPassword by remember { mutableStateOf("change-me-admin") }
    val statusState = remember { mutableStateOf("تم الاتصال بـ TL-WA801N V6 والتحقق من هويته") }; var status by statusState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val confirmState = remember { mutableStateOf(false) }; var confirm by confirmState
    val pendingState = remember { mutableStateOf<ApSettings?>(null) }; var pending by pendingState
    // Keyed on busy, so it reruns on each change, and once at first composition with false,
    // keeping the parent's flag in step.
    LaunchedEffect(busy) { onWorking(busy) }

    // Empty or non-numeric text gives 0 instead of throwing, e.g. "60a" gives 0; whether 0 is
    // rejected is up to settings.error().
    val apNumber = number.toIntOrNull() ?: 0
    // Rebuilt on every recomposition, so the preview, error text, save button and dialog all show
    // the values the save will use.
    val settings = ApSettings(apNumber, ApNumbering.ip(apNumber), "unused", TpLinkNaming.ssid(englishName, apNumber), if (manual) newPassword else "change-me-admin")
    // A blank English name is checked here apart from settings.error().
    val canSave = !busy && englishName.isNotBlank() && settings.error() == null

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        DeviceBadge("TP-Link TL-WA801N V6", true)

        // عنوان الاتصال وكلمة المرور — يُعرضان في الوضع اليدوي فقط
        if (manual) {
            Field("عنوان الأكسس للاتصال أو التحقق", host, { host = it }, enabled = !busy)
            Field("كلمة المرور الحالية", password, { password = it }, true, enabled = !busy)
        }

        // Free text: the VLAN preview shows it raw, while the IP uses the parsed apNumber.
        Field("رقم الأكسس", number, { number = it }, enabled = !busy)
        // Each edit replaces englishName with a fresh transliteration, discarding spelling changes
        // made in the manual field.
        Field("اسم الشبكة", network, { network = it; englishName = TpLinkNaming.english(it) }, enabled = !busy)

        if (manual) {
            // Typed text is passed through TpLinkNaming.english, so the field holds the normalized
            // form; a trailing space is kept so that a further word can be typed.
            Field("اسم البث بالإنجليزية — يمكن تعديل التهجئة", englishName, { englishName = TpLinkNaming.english(it) + if (it.endsWith(" ")) " " else "" }, enabled = !busy)
            Field("كلمة مرور الإدارة الجديدة", newPassword, { newPassword = it }, true, enabled = !busy)

            // معاينة خفيفة
            Text("IP: ${settings.ip} • VLAN: $number")
            // Fixed text; unlike the IP line it does not follow the fields.
            Text("2.4 GHz • 20 MHz • القناة 6")
            Text("Multi-SSID • 11bgn mixed • بدون حماية • Static IP • DHCP معطّل")
        }

        // Shown in both modes, so the SSID that the number and name produce is always visible.
        Text("البث: ${settings.ssid2}")

        val error = if (englishName.isBlank()) "أدخل اسم الشبكة بالإنجليزية" else settings.error()
        // Any non-null error also makes canSave false, so the message explains the disabled
        // button; busy can disable it with no message.
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)

        // يفتح نافذة التأكيد قبل الحفظ
        Button(onClick = { confirm = true }, enabled = canSave, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF168344))) {
            Text("فحص الإعداد")
        }

        // فحص الإعدادات بعد الحفظ
        pending?.let { target ->
            Text(if (manual) "بعد عودة الجهاز اتصل بشبكته، واجعل عنوان الاتصال أعلاه ${target.ip} ثم افحص." else "بعد عودة الجهاز اتصل باسم البث الجديد ثم اضغط فحص الإعدادات.")
            // busy is set before launching so the button disables at once. verifyAndReport reads
            // the current host and password, not target.ip, so in manual mode the user must change
            // the host field first.
            OutlinedButton(onClick = { busy = true; scope.launch { verifyAndReport(context, target, mac, license, hostState, passwordState, pendingState, statusState, busyState) } }, enabled = !busy) { Text("فحص الإعدادات") }
        }

        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(status)
        // Disabled while busy so the screen cannot be left during a save or check.
        TextButton(onClick = onBack, enabled = !busy) { Text("رجوع") }
    }

    // applyAndReport keeps these settings pending after a failed save too, so the check button
    // appears either way. busy is cleared in its finally on success or failure.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { TpLinkConfirmButton(settings, scope, reprogram, license, mac, context, manual, confirmState, busyState, hostState, passwordState, statusState, pendingState)() },
        dismissButton = { TextButton({ confirm = false }) { Text("إلغاء") } },
        title = { Text("فحص رسمي للجهاز") },
        text = { Text(if (!manual) "سيتم حفظ إعدادات الأكسس $number باسم البث ${settings.ssid2}. قد ينقطع الاتصال أثناء الحفظ." else "سيُحفظ بث واحد مفتوح على VLAN $number، ويُوقف DHCP وPing Watchdog، ويصبح IP ${settings.ip}. عند الانتقال إلى Multi-SSID قد يلزم الاتصال والحفظ مرة أخرى. لن يثبت أي سوفت أو محمّل إقلاع.") }
    )
}
