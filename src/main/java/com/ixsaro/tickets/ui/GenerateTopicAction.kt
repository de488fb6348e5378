package com.ixsaro.tickets.ui

import androidx.compose.runtime.MutableState
import java.security.SecureRandom

/** From NotifySettingsScreen — generates a fresh random topic and writes it to `topic`. */
internal class GenerateTopicAction(private val topic: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // 32 symbols: lowercase letters without l and o, digits without 0 and 1.
        val alphabet = "abcdefghijkmnpqrstuvwxyz23456789"
        val rnd = SecureRandom()
        // 14 picks from 32 symbols give 70 random bits; each call replaces the topic.
        topic.value = "acme-tickets-" + (1..14).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
    }
}
