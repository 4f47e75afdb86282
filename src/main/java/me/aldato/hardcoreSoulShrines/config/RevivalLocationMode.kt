/*
 * Fixed set of three choices for the revival location.
 */
package me.aldato.hardcoreSoulShrines.config

/**
 * Declaration order sets each constant's ordinal.
 */
enum class RevivalLocationMode {
    SHRINE,
    WORLD_SPAWN,
    DEATH_LOCATION
}
