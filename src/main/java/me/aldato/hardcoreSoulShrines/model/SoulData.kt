/*
 * Immutable snapshot of a dead player's name, death count, revival cost and remaining attempts.
 */
package me.aldato.hardcoreSoulShrines.model

import java.util.UUID

data class SoulData(
    val uuid: UUID,
    val playerName: String,
    val deathCount: Int,
    val cost: Int,
    val remainingAttempts: Int,
    val revivable: Boolean
)
