package com.ixsaro.tickets.data

/** Where alerts go: the ntfy topic and the EmailJS ids. Blank values switch that channel off. */
data class NotifyCfg(
    val ntfyTopic: String = "",
    val notifyEmail: String = "",
    val emailjsService: String = "",
    val emailjsTemplate: String = "",
    val emailjsKey: String = "",
) {
    fun toMap(): Map<String, Any> = mapOf(
        "ntfyTopic" to ntfyTopic,
        "notifyEmail" to notifyEmail,
        "emailjsService" to emailjsService,
        "emailjsTemplate" to emailjsTemplate,
        "emailjsKey" to emailjsKey,
    )
}
