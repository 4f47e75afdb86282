// Stand-in for the Paper server API (org.bukkit.event.block): block events.
package org.bukkit.event.block

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

enum class Action { RIGHT_CLICK_BLOCK }

class BlockBreakEvent(val block: Block, val player: Player) : Event(), Cancellable {
    override var isCancelled = false
}

/** An explosion caused by a block; the blocks left in the list are destroyed. */
class BlockExplodeEvent(val block: Block, private val blocks: MutableList<Block>) : Event(), Cancellable {
    override var isCancelled = false

    fun blockList(): MutableList<Block> = blocks
}
