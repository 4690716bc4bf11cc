/*
 * The single activity hosts the Compose UI, drawing Console inside a full-screen Surface wrapped
 * in AccessPointTheme.
 */
package com.drarira.accesspoint

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AccessPointTheme { Surface(Modifier.fillMaxSize()) { Console() } } }
    }
}
