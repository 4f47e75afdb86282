// Stand-in for the Paper server API (org.bukkit): a flat world and locations in it.
package org.bukkit

import java.util.UUID
import kotlin.math.floor
import org.bukkit.block.Block
import org.bukkit.entity.Entity
import org.bukkit.entity.TextDisplay
import org.bukkit.persistence.PersistentDataContainer

/** Flat: stone below y 64 and air above, unless a block was set. */
class World internal constructor(val server: Server, val name: String) {
    val uid: UUID = UUID.nameUUIDFromBytes("world:$name".toByteArray(Charsets.UTF_8))
    internal val placed = linkedMapOf<Triple<Int, Int, Int>, Material>()
    internal val tiles = hashMapOf<Triple<Int, Int, Int>, PersistentDataContainer>()

    val spawnLocation: Location get() = Location(this, 0.5, 64.0, 0.5)

    fun getBlockAt(x: Int, y: Int, z: Int): Block = Block(this, x, y, z)

    internal fun typeAt(x: Int, y: Int, z: Int): Material = placed[Triple(x, y, z)] ?: if (y < 64) Material.STONE else Material.AIR

    internal fun setType(x: Int, y: Int, z: Int, type: Material) {
        val key = Triple(x, y, z)
        tiles.remove(key)
        if (type == (if (y < 64) Material.STONE else Material.AIR)) placed.remove(key) else placed[key] = type
    }

    fun getHighestBlockYAt(x: Int, z: Int): Int {
        val top = maxOf(63, placed.keys.filter { it.first == x && it.third == z }.maxOfOrNull { it.second } ?: 63)
        return (top downTo -64).firstOrNull { typeAt(x, it, z) != Material.AIR } ?: -64
    }

    /**
     * Whatever class is asked for, this stub builds a TextDisplay, so any other class fails the
     * cast; Bukkit spawns an entity of the requested class.
     */
    fun <T : Entity> spawn(location: Location, clazz: Class<T>): T {
        val entity = clazz.cast(TextDisplay(location.clone()))
        server.entities[entity.uniqueId] = entity
        return entity
    }

    fun getEntity(uuid: UUID): Entity? = server.entities[uuid]?.takeIf { it.world === this }

    fun getNearbyEntities(location: Location, x: Double, y: Double, z: Double): Collection<Entity> =
        server.entities.values.filter {
            val at = it.location
            at.world === this && Math.abs(at.x - location.x) <= x && Math.abs(at.y - location.y) <= y && Math.abs(at.z - location.z) <= z
        }

    /**
     * This stub shows nothing and ignores the offsets and extra; it only prints a line. Bukkit
     * shows the particles to nearby players.
     */
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double, extra: Double) {
        server.out.println("[particle] $particle x$count at $location")
    }

    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) {
        server.out.println("[sound] $sound at $location")
    }
}

data class Location(var world: World?, var x: Double, var y: Double, var z: Double, var yaw: Float = 0f, var pitch: Float = 0f) {
    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()
    val block: Block get() = world!!.getBlockAt(blockX, blockY, blockZ)

    fun clone(): Location = copy()

    fun add(x: Double, y: Double, z: Double): Location = apply { this.x += x; this.y += y; this.z += z }

    fun subtract(x: Double, y: Double, z: Double): Location = add(-x, -y, -z)

    fun distanceSquared(other: Location): Double {
        require(other.world === world) { "Cannot measure distance between ${world?.name} and ${other.world?.name}" }
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z)
    }

    override fun toString(): String = "${world?.name} %.2f %.2f %.2f".format(x, y, z)
}
