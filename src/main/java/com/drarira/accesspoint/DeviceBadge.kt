/*
 * Draws a rounded card showing the device model and whether programming is supported, tinted green
 * when supported and grey-blue otherwise.
 */
package com.drarira.accesspoint

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DeviceBadge(model: String?, supported: Boolean) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(if (supported) 0xFFE0F3E7 else 0xFFEDF1F5)) {
        Column(Modifier.padding(12.dp)) {
            // A null model shows a placeholder label until a device is checked.
            Text("◉ ${model ?: "نوع الأكسس"}", fontWeight = FontWeight.Bold)
            Text(
                when {
                    // Null model is tested before supported, so an unchecked device never reads as
                    // supported even when supported is true.
                    model == null -> "يظهر بعد الاتصال والتحقق"
                    supported -> "مدعوم للبرمجة"
                    else -> "البرمجة غير متاحة؛ يلزم التحقق من موديل مدعوم"
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
