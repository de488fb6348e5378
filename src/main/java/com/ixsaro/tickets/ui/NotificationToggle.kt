package com.ixsaro.tickets.ui

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.ixsaro.tickets.data.Notifier

/** The Notifications switch's `onCheckedChange`: asks for the notification permission first when it is
 *  missing on API 33+, otherwise stores the new setting. */
internal class NotificationToggle(
    private val context: Context,
    private val askPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val on: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(want: Boolean) {
        // Turning on without permission on API 33+ only launches the request and leaves both the
        // stored setting and the switch unchanged.
        if (want && !Notifier.hasPermission(context) && Build.VERSION.SDK_INT >= 33) {
            askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Stores the setting before updating the switch state, whether turning off or turning
            // on with permission held.
            Notifier.setOn(context, want); on.value = want
        }
    }
}
