/*
 * Data holder pairing a ghost anchor mode with two numeric limits.
 */
package me.aldato.hardcoreSoulShrines.config

data class GhostConfig(
    val anchorMode: GhostAnchorMode,
    val flightRadius: Int,
    val checkIntervalTicks: Long
)
