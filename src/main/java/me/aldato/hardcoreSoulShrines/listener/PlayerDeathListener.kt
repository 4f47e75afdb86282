/*
 * Forwards player death, respawn, join and quit events unchanged to RevivalService, which owns all
 * revival state. It also stops chat from players the service says must stay silent. The chat
 * handler cancels the message on the async chat thread, then schedules the notice for the sender.
 */
package me.aldato.hardcoreSoulShrines.listener

import io.papermc.paper.event.player.AsyncChatEvent
import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.service.RevivalService
import me.aldato.hardcoreSoulShrines.util.MessageUtil
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent

class PlayerDeathListener(
    private val plugin: HardcoreSoulShrines,
    private val revivalService: RevivalService
) : Listener {

    @EventHandler
    fun onPlayerDeath(event: PlayerDeathEvent) {
        // The event is passed along with the player, so the service can act on the death event
        // itself.
        revivalService.handlePlayerDeath(event.entity, event)
    }

    @EventHandler
    fun onPlayerRespawn(event: PlayerRespawnEvent) {
        revivalService.handlePlayerRespawn(event.player)
    }

    @EventHandler
    fun onPlayerJoin(event: PlayerJoinEvent) {
        revivalService.handlePlayerJoin(event.player)
    }

    @EventHandler
    fun onPlayerQuit(event: PlayerQuitEvent) {
        revivalService.handlePlayerQuit(event.player)
    }

    @EventHandler
    fun onAsyncChat(event: AsyncChatEvent) {
        // The check uses only the player's UUID. When it returns false, the message goes out
        // untouched.
        if (!revivalService.shouldBlockDeadPlayerChat(event.player.uniqueId)) {
            return
        }

        // Cancelling happens right away on the chat thread, so the message is dropped however late
        // the notice task runs.
        event.isCancelled = true
        // Chat runs async; send the notice back on the main thread
        plugin.server.scheduler.runTask(plugin, Runnable {
            MessageUtil.send(
                event.player,
                plugin.configManager.pluginConfig.messages.prefix,
                plugin.configManager.pluginConfig.messages.deadChatBlocked
            )
        })
    }
}
