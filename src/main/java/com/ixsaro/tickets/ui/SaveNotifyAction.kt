package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.NotifyCfg
import com.ixsaro.tickets.data.Repo

/** From NotifySettingsScreen — persists the config, then calls back. */
internal class SaveNotifyAction(private val cfg: NotifyCfg, private val back: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        // back runs only after saveNotify returns, so a throw keeps the screen.
        Repo.saveNotify(cfg)
        back()
    }
}
