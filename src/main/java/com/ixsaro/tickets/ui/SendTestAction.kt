/*
 * Sends a fixed test alert through `Alerts.pushToPhone` using `cfg`, then shows a short toast in
 * `context`.
 */
package com.ixsaro.tickets.ui

import android.content.Context
import android.widget.Toast
import com.ixsaro.tickets.data.Alerts
import com.ixsaro.tickets.data.NotifyCfg

/** From NotifySettingsScreen — sends a test phone pop-up and shows a toast. */
internal class SendTestAction(
    private val cfg: NotifyCfg,
    private val context: Context,
) : () -> Unit {
    /**
     * The toast shows as soon as `pushToPhone` returns, because this method does not check whether
     * delivery succeeded.
     */
    override fun invoke() {
        Alerts.pushToPhone(cfg, "Acme test", "Phone pop-ups are working \uD83D\uDC4D", listOf("white_check_mark"))
        Toast.makeText(
            context,
            "Test sent – check your phone", Toast.LENGTH_SHORT
        ).show()
    }
}
