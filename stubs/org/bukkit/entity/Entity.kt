// Stand-in for the Paper server API (org.bukkit.entity): players and text displays.
package org.bukkit.entity

import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import net.kyori.adventure.text.Component
import org.bukkit.ChatColor
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.persistence.PersistentDataContainer

abstract class Entity(location: Location) {
    open val uniqueId: UUID = UUID.randomUUID()
    val persistentDataContainer = PersistentDataContainer()
    private var position = location.clone()
    private var removed = false

    val location: Location get() = position.clone()
    val world: World get() = position.world!!
    val isValid: Boolean get() = !removed

    fun teleport(location: Location): Boolean {
        position = location.clone()
        return true
    }

    fun remove() {
        removed = true
        world.server.entities.remove(uniqueId)
    }
}

open class Display(location: Location) : Entity(location) {
    enum class Billboard { CENTER }

    var billboard: Billboard? = null
}

class TextDisplay(location: Location) : Display(location) {
    private var text: Component = Component.empty()

    fun text(): Component = text

    fun text(text: Component) {
        this.text = text
    }
}

class Player internal constructor(override val uniqueId: UUID, override val name: String, location: Location) :
    Entity(location), OfflinePlayer, CommandSender {
    val inventory = PlayerInventory()
    var isOp = false
    var isOnline = false
    var gameMode = GameMode.SURVIVAL
    var isFlying = false
    var allowFlight = false
    var flySpeed = 0.1f
    var walkSpeed = 0.2f
    var isInvulnerable = false
    var fallDistance = 0f
    var level = 0
    /** The item held on the cursor of an open menu. */
    var cursor: ItemStack? = null
    var openInventory: InventoryView? = null
        private set
    private var gravity = true

    /**
     * Permissions come only from the op flag here; on Paper, non-ops still hold permissions whose
     * default is true.
     */
    override fun hasPermission(name: String): Boolean = isOp

    override fun sendMessage(message: String) {
        world.server.out.println("[${this.name}] ${ChatColor.stripColor(message)}")
    }

    fun hasGravity(): Boolean = gravity

    fun setGravity(gravity: Boolean) {
        this.gravity = gravity
    }

    fun openInventory(inventory: Inventory): InventoryView = InventoryView(inventory, this.inventory, this).also { openInventory = it }

    fun closeInventory() {
        openInventory = null
    }

    /**
     * Does nothing here; Paper resends the inventory contents to the client.
     */
    fun updateInventory() {}

    /** Turns to face the centre of a block. */
    fun lookAt(x: Int, y: Int, z: Int) {
        val dx = x + 0.5 - location.x
        val dy = y + 0.5 - (location.y + EYE_HEIGHT)
        val dz = z + 0.5 - location.z
        teleport(location.apply {
            yaw = Math.toDegrees(atan2(-dx, dz)).toFloat()
            pitch = Math.toDegrees(-atan2(dy, sqrt(dx * dx + dz * dz))).toFloat()
        })
    }

    /** The first non-air block along the line of sight from the eyes, within range. */
    fun getTargetBlockExact(range: Int): Block? {
        val yaw = Math.toRadians(location.yaw.toDouble())
        val pitch = Math.toRadians(location.pitch.toDouble())
        val eye = location.add(0.0, EYE_HEIGHT, 0.0)
        // Samples a point every hundredth of a block and counts any non-air block as a full cube;
        // Paper ray-traces the blocks' actual shapes.
        for (step in 0..range * 100) {
            val distance = step / 100.0
            val point = eye.clone().add(-sin(yaw) * cos(pitch) * distance, -sin(pitch) * distance, cos(yaw) * cos(pitch) * distance)
            val block = point.block
            if (block.type != Material.AIR) return block
        }
        return null
    }

    private companion object {
        const val EYE_HEIGHT = 1.62
    }
}
