/*
 * Data holder for shrine display settings: an enabled flag, a vertical offset, an update interval
 * and four text lines.
 */
package me.aldato.hardcoreSoulShrines.config

data class ShrineDisplayConfig(
    val enabled: Boolean,
    val offsetY: Double,
    val updateIntervalTicks: Long,
    val titleLine: String,
    val nameLine: String,
    val cooldownReadyLine: String,
    val cooldownActiveLine: String
)
