/*
 * Stateless Compose building blocks shared by the screens. Each piece takes its values and
 * callbacks from the caller and only lays them out, so every bit of state and every rule about
 * what is enabled lives in the calling screen. Some pieces carry layout needs of their own, such
 * as the mode card: it must sit in a RowScope because it takes a weight.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Secondary text colour for hints and idle status lines. */
val Muted = Color(0xFF5F6B76)

/** One-line text field; a password field hides what is typed. */
@Composable
fun Field(label: String, value: String, onValueChange: (String) -> Unit, password: Boolean = false, enabled: Boolean = true) {
    // singleLine keeps Enter from adding a newline. PasswordVisualTransformation only masks what
    // is drawn; the text handed to onValueChange stays plain.
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A rounded card whose children are laid out in a padded, spaced column. */
@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // Full width so that panels stacked in a column line up edge to edge, and surfaceVariant sets
    // the card apart from the screen background.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        // spacedBy puts 10 dp only between children, never before the first or after the last, so
        // a panel with one child has no gaps.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** A selectable card of a row of modes; the selected one has a blue fill and border. */
@Composable
fun RowScope.ModeCard(icon: String, title: String, subtitle: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // weight(1f) gives every card an equal share of the row, so two cards in one Row each get half
    // its width. While enabled is false, Surface ignores clicks, so onClick cannot fire.
    Surface(
        onClick, Modifier.weight(1f), enabled, RoundedCornerShape(12.dp),
        color = if (selected) Color(0xFFDCEEFF) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Color(0xFF1E5AA8) else Color(0xFFCBD5DF)),
    ) {
        // Icon, title and subtitle stack top to bottom inside 12 dp of padding.
        Column(Modifier.padding(12.dp)) {
            // The icon arrives as text and is drawn larger than the title, so any glyph string
            // works here.
            Text(icon, fontSize = 20.sp)
            Text(title, fontWeight = FontWeight.Bold)
            // Only the subtitle uses the shared muted colour and a smaller size, keeping it
            // visually below the bold title.
            Text(subtitle, fontSize = 12.sp, color = Muted)
        }
    }
}

/** Programming, and programming with a system update where the licence allows it. */
@Composable
fun ProvisionActions(canUse: Boolean, fullAllowed: Boolean, onProgram: () -> Unit, onProgramWithSystem: () -> Unit) {
    // Both buttons share canUse, so a busy screen or invalid settings disables both at once.
    Button(onProgram, Modifier.fillMaxWidth(), enabled = canUse) { Text("برمجة الجهاز") }
    // The system-update button additionally needs fullAllowed, so it can be disabled while plain
    // programming is still available.
    OutlinedButton(onProgramWithSystem, Modifier.fillMaxWidth(), enabled = canUse && fullAllowed) { Text("برمجة مع تحديث النظام") }
}

/**
 * Label and value sit at opposite ends of the full width, because SpaceBetween pushes them apart.
 */
@Composable
fun PreviewLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
        Text(label, color = Muted, fontSize = 13.sp)
        Text(value, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}

@Composable
fun AccessPointButtonLabel(reprogram: Boolean, busy: MutableState<Boolean>) {
    // The branch order matters: busy wins over reprogram, so while a connection is under way the
    // busy text shows in either mode. Reading busy.value here makes the label recompose when that
    // state changes.
    Text(
        when {
            busy.value -> "جارٍ الاتصال..."
            reprogram -> "الاتصال بالأكسس المبرمج"
            else -> "البحث والاتصال"
        },
    )
}
