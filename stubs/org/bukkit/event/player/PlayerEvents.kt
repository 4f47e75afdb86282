// Stand-in for the Paper server API (org.bukkit.event.player): player events.
package org.bukkit.event.player

import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerRespawnEvent(player: Player) : PlayerEvent(player)

class PlayerInteractEvent(player: Player, val action: Action, val clickedBlock: Block?, val hand: EquipmentSlot?) :
    PlayerEvent(player), Cancellable {
    /**
     * Cancelling only sets this; Bukkit also denies block and item use.
     */
    override var isCancelled = false
}
