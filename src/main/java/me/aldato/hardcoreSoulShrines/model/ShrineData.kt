/*
 * Holds a shrine's world name, block coordinates, naming and creation details, and converts the
 * block position into Bukkit locations.
 */
package me.aldato.hardcoreSoulShrines.model

import org.bukkit.Location
import org.bukkit.Server

data class ShrineData(
    val id: String,
    val worldName: String,
    val x: Int,
    val y: Int,
    val z: Int,
    var name: String,
    val createdBy: String,
    val createdAt: Long,
    var lastRevivalAt: Long = 0L,
    var displayEntityUuid: String? = null
) {
    fun toLocation(server: Server): Location? {
        // Returns null when the server has no world by that name.
        val world = server.getWorld(worldName) ?: return null
        // Adding 0.5 centers the point on the block and 1.0 puts it on top; block 10,64,-3 maps to
        // 10.5,65.0,-2.5.
        return Location(world, x.toDouble() + 0.5, y.toDouble() + 1.0, z.toDouble() + 0.5)
    }

    fun toDisplayLocation(server: Server, offsetY: Double): Location? {
        val world = server.getWorld(worldName) ?: return null
        // Same centered point raised by offsetY; for y 64 and offsetY 0.5, y becomes 65.5.
        return Location(world, x.toDouble() + 0.5, y.toDouble() + 1.0 + offsetY, z.toDouble() + 0.5)
    }
}
