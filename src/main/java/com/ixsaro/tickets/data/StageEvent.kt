/*
 * Records one stage event, keeping the stage name beside its id, plus the author, time and note.
 */
package com.ixsaro.tickets.data

data class StageEvent(val id: String = "", val stageId: String = "", val stageName: String = "", val byName: String = "", val at: Long = 0, val note: String = "")
