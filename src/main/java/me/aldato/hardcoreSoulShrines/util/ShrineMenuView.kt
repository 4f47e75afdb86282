/*
 * Names the two views a shrine menu can show.
 */
package me.aldato.hardcoreSoulShrines.util

enum class ShrineMenuView {
    SOULS,
    GRAVEYARD
}
