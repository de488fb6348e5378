package com.ixsaro.tickets.data

import kotlinx.coroutines.tasks.await

/** True while the "bootstrap" settings doc doesn't exist yet. */
internal suspend fun needsOwnerSetup(): Boolean =
    !Repo.settings.document("bootstrap").get().await().exists()
