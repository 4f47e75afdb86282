// Stand-in for the Paper server API (org.bukkit.event.entity): death and entity explosions.
package org.bukkit.event.entity

import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.ItemStack

class PlayerDeathEvent(val entity: Player, val drops: MutableList<ItemStack>, var droppedExp: Int) : Event()

/** An explosion caused by an entity; the blocks left in the list are destroyed. */
class EntityExplodeEvent(val location: Location, private val blocks: MutableList<Block>) : Event(), Cancellable {
    override var isCancelled = false

    fun blockList(): MutableList<Block> = blocks
}
