/*
 * Holds a single chat setting, allowDeadPlayersToChat, as an immutable value.
 */
package me.aldato.hardcoreSoulShrines.config

data class ChatConfig(
    val allowDeadPlayersToChat: Boolean
)
