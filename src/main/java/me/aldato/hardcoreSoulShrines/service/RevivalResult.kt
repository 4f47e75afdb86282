/*
 * Holds the player name, cost amount, cost item name and shrine name of one revival.
 */
package me.aldato.hardcoreSoulShrines.service

data class RevivalResult(
    val playerName: String,
    val cost: Int,
    val costItemName: String,
    val shrineName: String,
)
