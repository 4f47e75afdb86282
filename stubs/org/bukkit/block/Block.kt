// Stand-in for the Paper server API (org.bukkit.block): blocks of the flat world and their states.
package org.bukkit.block

import org.bukkit.Material
import org.bukkit.World
import org.bukkit.persistence.PersistentDataContainer

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type: Material
        get() = world.typeAt(x, y, z)
        set(value) = world.setType(x, y, z, value)

    /** A snapshot: a block entity's data changes only when update() writes it back. */
    val state: BlockState
        get() = if (type.hasBlockEntity) TileState(this, world.tiles[Triple(x, y, z)]?.copy() ?: PersistentDataContainer()) else BlockState(this)
}

open class BlockState(val block: Block) {
    open fun update(force: Boolean, applyPhysics: Boolean): Boolean = true
}

class TileState(block: Block, val persistentDataContainer: PersistentDataContainer) : BlockState(block) {
    override fun update(force: Boolean, applyPhysics: Boolean): Boolean {
        if (block.type.hasBlockEntity) block.world.tiles[Triple(block.x, block.y, block.z)] = persistentDataContainer.copy()
        return true
    }
}
