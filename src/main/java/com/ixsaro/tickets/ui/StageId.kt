package com.ixsaro.tickets.ui

import com.ixsaro.tickets.data.Stage

/** Key of the stage chip items: the stage's id. */
internal object StageId : (Stage) -> Any { override fun invoke(stage: Stage) = stage.id }
