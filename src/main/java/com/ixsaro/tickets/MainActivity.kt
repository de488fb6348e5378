/*
 * Activity that hands its whole screen to the BcsApp Compose content as soon as it is created.
 */
package com.ixsaro.tickets

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ixsaro.tickets.ui.BcsApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BcsApp() }
    }
}
