package com.ixsaro.tickets.data

data class BehindAlert(val on: Boolean = false, val days: Int = 2, val readyStageId: String = "") {
    fun toMap() = mapOf("behindOn" to on, "behindDays" to days, "readyStageId" to readyStageId)

    // Falls back to the second-to-last stage when the configured stage is not found.
    fun readyIndex(stages: List<Stage>): Int {
        val i = stages.indexOfFirst { it.id == readyStageId }
        // With 5 stages the fallback is index 3. With fewer than 2 stages it is 0.
        return if (i >= 0) i else (stages.size - 2).coerceAtLeast(0)
    }
}
