/*
 * Two composables that surface app updates through the shared Updater object. UpdatePrompt watches
 * the host lifecycle and starts a background check on resume, throttled by elapsed time. It then
 * reads Updater.available and Updater.dismissedCode to decide whether to show a dialog. The dialog
 * drives a download, tracks its progress and hands the file to install, with a detour to the
 * install permission screen. UpdateRow starts a manual check when tapped and shows a toast only
 * when no update comes back.
 */
package com.ixsaro.tickets.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ixsaro.tickets.data.Updater
import java.io.File
import kotlinx.coroutines.launch

/** Update dialog; re-checks in the background on resume at most every 30 minutes. */
@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts at 0, so the first ON_RESUME always passes the 30-minute gap test. It is remembered
    // without a key, so it survives recomposition but not the composable leaving composition.
    var lastCheck by remember { mutableStateOf(0L) }
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME &&
                System.currentTimeMillis() - lastCheck > 30 * 60_000L
            ) {
                // Stamped before launching, so resumes during a running check are skipped. For
                // example, a check at 10:00 skips a resume at 10:20 and runs again at 10:31, since
                // 31 min is more than 30 min.
                lastCheck = System.currentTimeMillis()
                // The callback ignores its result; the dialog reads Updater.available further down
                // instead.
                scope.launch { Updater.checkNow { } }
            }
        }
        lifecycle.addObserver(obs)
        // Removes the observer when the effect leaves or the lifecycle key changes, so an old
        // observer cannot keep starting checks.
        onDispose { lifecycle.removeObserver(obs) }
    }

    // The lifecycle effect above is registered before this early return, so resume checks continue
    // even while no dialog is drawn.
    val update = Updater.available ?: return
    // Dismissal is by version code: dismissing 12 hides 12 and anything lower, but 13 shows again.
    if (update.versionCode <= Updater.dismissedCode) return

    // Per-update UI state; resets automatically when the version changes.
    val key = update.versionCode
    var progress by remember(key) { mutableFloatStateOf(-2f) } // -2 idle,-1 busy,0..1
    var downloaded by remember(key) { mutableStateOf<File?>(null) }
    var error by remember(key) { mutableStateOf<String?>(null) }
    // With progress 0.4, no file and no error, busy is true. Once error or downloaded is set, busy
    // turns false even though progress keeps its last value.
    val busy = progress > -2f && downloaded == null && error == null

    // When permission is missing, downloaded stays set, so after returning from settings the
    // button reads Install and calls this again with the same file.
    fun installNow(f: File) {
        if (Updater.canInstall(context)) {
            Updater.install(context, f)
        } else {
            Toast.makeText(
                context,
                "Allow \"Install unknown apps\" for Acme Service, then come back and tap Install.",
                Toast.LENGTH_LONG
            ).show()
            Updater.openInstallPermission(context)
        }
    }

    // While busy, outside taps and back presses do nothing. Otherwise they record this version as
    // dismissed.
    AlertDialog(
        onDismissRequest = { if (!busy) Updater.dismissedCode = update.versionCode },
        confirmButton = {
            val f = downloaded
            Button(
                onClick = {
                    if (f != null) {
                        // f was read from downloaded at composition, so this branch runs only once
                        // a file exists.
                        installNow(f)
                    } else {
                        error = null
                        // -1 shows the indeterminate bar until downloadApk reports its first
                        // fraction.
                        progress = -1f
                        scope.launch {
                            try {
                                // Each reported fraction is written into progress, which switches
                                // the bar to determinate.
                                val file = Updater.downloadApk(update) { frac -> progress = frac }
                                downloaded = file
                                installNow(file)
                            } catch (e: Exception) {
                                // Every exception maps to this one message. Because error is now
                                // non-null, busy is false and the button reads Update now again.
                                error = "Couldn't download the update."
                            }
                        }
                    }
                },
                enabled = !busy
            ) {
                Text(
                    when {
                        // A downloaded file takes priority over the busy label.
                        f != null -> "Install"
                        busy -> "Downloading…"
                        else -> "Update now"
                    }
                )
            }
        },
        dismissButton = {
            if (!busy) {
                TextButton(onClick = { Updater.dismissedCode = update.versionCode }) {
                    Text("Later")
                }
            }
        },
        icon = { Icon(Icons.Default.Refresh, contentDescription = null) },
        title = { Text("Update available") },
        text = {
            Column {
                Text("Version ${update.versionName} is ready. You have ${Updater.currentName}.")
                if (update.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("What's new", fontWeight = FontWeight.Bold)
                    Text(update.notes)
                }
                if (busy) {
                    Spacer(Modifier.height(12.dp))
                    // A value from 0 to 1 gives a determinate bar; -1 falls to the indeterminate
                    // branch.
                    if (progress >= 0f) {
                        LinearProgressIndicator(
                            progress = { progress }, modifier = Modifier.fillMaxWidth()
                        )
                        // For example, 0.437 becomes 43.7 and truncates to 43%.
                        Text(
                            "Downloading… ${(progress * 100).toInt()}%",
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text("Downloading…", style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (downloaded != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Downloaded – tap Install. Your tickets and login stay as they are.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // This calls Updater.openReleaseApk with the update rather than repeating
                    // downloadApk.
                    TextButton(onClick = { Updater.openReleaseApk(context, update) }) {
                        Text("Retry")
                    }
                }
            }
        }
    )
}

/** List row that checks for updates on tap and reports the result. */
@Composable
fun UpdateRow() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables the row's click while a check is outstanding.
    val checking = remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text("App updates") },
        modifier = Modifier.clickable(enabled = !checking.value) {
            checking.value = true
            scope.launch {
                // Toasts only when nothing new was found.
                Updater.checkNow { info ->
                    checking.value = false
                    if (info == null) {
                        Toast.makeText(
                            context,
                            Updater.lastError ?: "You're on the latest version (${Updater.currentName}).",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        },
        supportingContent = {
            Text(if (checking.value) "Checking…" else "Tap to check for updates")
        },
        leadingContent = { Icon(Icons.Default.Refresh, contentDescription = null) }
    )
    HorizontalDivider()
}
