/*
 * Formats shrine data and block locations as "world x, y, z" text for display.
 */
package me.aldato.hardcoreSoulShrines.util

import me.aldato.hardcoreSoulShrines.model.ShrineData
import org.bukkit.Location

object LocationUtil {
    fun formatShrine(shrine: ShrineData): String {
        return "${shrine.worldName} ${shrine.x}, ${shrine.y}, ${shrine.z}"
    }

    fun formatLocation(location: Location): String {
        // A location without a world prints "unknown" as its world name.
        return "${location.world?.name ?: "unknown"} ${location.blockX}, ${location.blockY}, ${location.blockZ}"
    }
}
