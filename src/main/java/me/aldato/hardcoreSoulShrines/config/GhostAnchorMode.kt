/*
 * Lists the two ghost anchor modes, WORLD_SPAWN and DEATH_LOCATION, as fixed choices.
 */
package me.aldato.hardcoreSoulShrines.config

enum class GhostAnchorMode {
    WORLD_SPAWN,
    DEATH_LOCATION
}
