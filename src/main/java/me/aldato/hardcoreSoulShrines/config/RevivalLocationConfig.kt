/*
 * Data holder pairing a revival location mode with an integer radius.
 */
package me.aldato.hardcoreSoulShrines.config

data class RevivalLocationConfig(
    val mode: RevivalLocationMode,
    val obscuredRadius: Int
)
