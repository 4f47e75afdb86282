/*
 * Removes shrines whose blocks are broken by players or destroyed by block or entity explosions.
 * Every handler runs at MONITOR and skips cancelled events, so a shrine is removed only once no
 * other listener has cancelled the break or blast.
 */
package me.aldato.hardcoreSoulShrines.listener

import me.aldato.hardcoreSoulShrines.service.ShrineService
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.entity.EntityExplodeEvent

class ShrineBlockListener(
    private val shrineService: ShrineService
) : Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onShrineBlockBreak(event: BlockBreakEvent) {
        shrineService.removeShrineIfPresent(event.block)
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onBlockExplode(event: BlockExplodeEvent) {
        // Each block in the explosion's final list, as other listeners left it, goes to the
        // service one by one.
        event.blockList().forEach(shrineService::removeShrineIfPresent)
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onEntityExplode(event: EntityExplodeEvent) {
        event.blockList().forEach(shrineService::removeShrineIfPresent)
    }
}
