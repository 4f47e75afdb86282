/*
 * Data holder for five integer slot positions used by shrine menu controls.
 */
package me.aldato.hardcoreSoulShrines.config

data class ShrineMenuConfig(
    val soulsButtonSlot: Int,
    val graveyardButtonSlot: Int,
    val previousPageSlot: Int,
    val nextPageSlot: Int,
    val closeButtonSlot: Int
)
