package com.drarira.accesspoint

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class PanelContent(
    private val number: MutableState<String>,
    private val locked: Boolean,
    private val networkName: String?,
    private val n: Int,
    private val settings: ApSettings,
    private val context: Context,
    private val networkNameOverride: MutableState<String?>,
    private val candidate: MutableState<Candidate?>,
    private val settingsOnly: MutableState<Boolean>,
    private val updateSystem: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    operator fun ColumnScope.invoke() {
        Text("الإعدادات الجديدة", fontWeight = FontWeight.Bold)
        Field("رقم الأكسس التالي", numberValue(number), remember(number) {
                { value -> setNumber(number, value) }
            }, enabled = !locked)
        // networkName must be non-null here; the !! throws otherwise.
        Field(
            "اسم الشبكة في بث الأكسس",
            networkName!!,
            remember { { value -> setNetworkNameOverride(networkNameOverride, value) } },
            enabled = !locked,
        )
        // The reset button shows only while an override is set; pressing it sets the override back
        // to null.
        if (networkNameOverrideValue(networkNameOverride) != null) TextButton(remember { { setNetworkNameOverride(networkNameOverride, null) } }, enabled = !locked) { Text("استخدام اسم الشبكة المعلوم") }
        // The new address is shown only when ApNumbering.valid(n); otherwise a dash stands in.
        PreviewLine("عنوان الإدارة الجديد", if (ApNumbering.valid(n)) settings.ip else "—")
        PreviewLine("VLAN على الأكسس", numberValue(number))
        PreviewLine("بث 5 GHz", settings.ssid5)
        PreviewLine("بث 2.4 GHz", settings.ssid2)
        settings.error()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val selected = candidateValue(candidate)
        // Provisioning requires an unlocked panel, a selected and supported candidate, and no
        // settings error.
        val canUse = !locked && selected != null && selected.supported && settings.error() == null
        val fullAllowed = LicenseStore.get(context).allowed("firmware")
        // Both actions clear settingsOnly and open the confirmation; they differ only in
        // updateSystem.
        ProvisionActions(
            canUse,
            fullAllowed,
            remember { { setSettingsOnly(settingsOnly, false); setUpdateSystem(updateSystem, false); setConfirm(confirm, true) } },
            remember { { setSettingsOnly(settingsOnly, false); setUpdateSystem(updateSystem, true); setConfirm(confirm, true) } },
        )
        // Shown only when the license allows "settings_only"; it sets settingsOnly and leaves
        // updateSystem false before confirming.
        if (LicenseStore.get(context).allowed("settings_only")) {
            val selected = candidateValue(candidate)
            val canUse = !locked && selected != null && selected.supported && settings.error() == null
            OutlinedButton(remember { { setSettingsOnly(settingsOnly, true); setUpdateSystem(updateSystem, false); setConfirm(confirm, true) } }, Modifier.fillMaxWidth(), enabled = canUse) { Text("مطابقة إعدادات الأكسس فقط") }
        }
    }
}
