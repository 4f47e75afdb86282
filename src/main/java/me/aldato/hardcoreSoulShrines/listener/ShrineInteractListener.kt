/*
 * Opens a shrine's menu when a living player right-clicks its block, then handles clicks in that
 * menu: page and view changes, closing, and buying a soul's revival. The menu's shrine id, page
 * and view live in the holder from getMenuHolder. Each change opens a new inventory built from
 * those values instead of editing the open one. Every click or drag while a soul inventory is on
 * top is cancelled, so items cannot be taken out. reviveSoul returns a Result, and failure kinds
 * are told apart by exact exception message strings.
 */
package me.aldato.hardcoreSoulShrines.listener

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.service.MenuAction
import me.aldato.hardcoreSoulShrines.service.RevivalService
import me.aldato.hardcoreSoulShrines.service.ShrineService
import me.aldato.hardcoreSoulShrines.util.MessageUtil
import me.aldato.hardcoreSoulShrines.util.ShrineMenuView
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot

class ShrineInteractListener(
    private val plugin: HardcoreSoulShrines,
    private val shrineService: ShrineService,
    private val revivalService: RevivalService
) : Listener {

    @EventHandler
    fun onShrineInteract(event: PlayerInteractEvent) {
        // PlayerInteractEvent fires once per hand. Acting only on the main hand keeps the menu
        // from opening twice.
        if (event.hand != EquipmentSlot.HAND) {
            return
        }

        // Left clicks and clicks in the air are ignored, so a shrine block can still be broken.
        if (event.action != Action.RIGHT_CLICK_BLOCK) {
            return
        }

        val block = event.clickedBlock ?: return
        val shrine = shrineService.getShrineAt(block) ?: return
        val player = event.player

        // Vanilla use of the block is cancelled before the dead check, so a dead player's click is
        // suppressed too.
        event.isCancelled = true

        if (revivalService.isPlayerDead(player.uniqueId)) {
            MessageUtil.send(
                player,
                plugin.configManager.pluginConfig.messages.prefix,
                plugin.configManager.pluginConfig.messages.deadCannotUseShrines
            )
            return
        }

        player.openInventory(revivalService.createSoulInventory(shrine))
    }

    @EventHandler
    fun onSoulInventoryClick(event: InventoryClickEvent) {
        val topInventory = event.view.topInventory
        if (!revivalService.isSoulInventory(topInventory)) {
            return
        }

        event.isCancelled = true
        // Clicks in the player's own inventory stay cancelled but do nothing more.
        if (event.clickedInventory != topInventory) {
            return
        }

        val player = event.whoClicked as? Player ?: return
        val holder = revivalService.getMenuHolder(topInventory) ?: return
        // If there is no holder, or the shrine is gone, for example broken while the menu was
        // open, the click ends silently.
        val shrine = shrineService.findShrineById(holder.shrineId) ?: return

        when (revivalService.getMenuAction(event.currentItem)) {
            MenuAction.PREVIOUS_PAGE -> {
                // From page 2 this opens page 1, keeping the current view.
                player.openInventory(revivalService.createSoulInventory(shrine, holder.page - 1, holder.view))
                return
            }

            MenuAction.NEXT_PAGE -> {
                player.openInventory(revivalService.createSoulInventory(shrine, holder.page + 1, holder.view))
                return
            }

            MenuAction.OPEN_SOULS -> {
                // Switching view always starts again at page 0.
                player.openInventory(revivalService.createSoulInventory(shrine, 0, ShrineMenuView.SOULS))
                return
            }

            MenuAction.OPEN_GRAVEYARD -> {
                player.openInventory(revivalService.createSoulInventory(shrine, 0, ShrineMenuView.GRAVEYARD))
                return
            }

            MenuAction.CLOSE -> {
                player.closeInventory()
                return
            }

            // A null action means the item is not a navigation button, so handling moves on to
            // soul selection.
            null -> Unit
        }

        // Only the SOULS view lets a click start a revival. In any other view, a click that is not
        // a button does nothing.
        if (holder.view != ShrineMenuView.SOULS) {
            return
        }

        // Items that carry no soul UUID, such as fillers, end handling here.
        val soulUuid = revivalService.getSoulUuid(event.currentItem) ?: return
        val result = revivalService.reviveSoul(player, shrine, soulUuid)

        // On success, the server broadcast goes first, then the buyer's private confirmation, and
        // then the menu closes.
        result.onSuccess { revivalResult ->
            revivalService.sendRevivalBroadcast(
                revivalResult.playerName,
                player.name,
                revivalResult.cost,
                revivalResult.costItemName,
                revivalResult.shrineName
            )
            MessageUtil.send(
                player,
                plugin.configManager.pluginConfig.messages.prefix,
                plugin.configManager.pluginConfig.messages.revivalPurchased,
                mapOf(
                    "player" to revivalResult.playerName,
                    "cost" to revivalResult.cost.toString(),
                    "item" to revivalResult.costItemName,
                    "shrine" to revivalResult.shrineName
                )
            )
            player.closeInventory()
        }.onFailure { error ->
            when (error.message) {
                "SHRINE_COOLDOWN" -> {
                    MessageUtil.send(
                        player,
                        plugin.configManager.pluginConfig.messages.prefix,
                        plugin.configManager.pluginConfig.messages.shrineCooldown,
                        mapOf("remaining" to shrineService.getCooldownRemainingSeconds(shrine).toString())
                    )
                }

                "BUYER_DEAD" -> {
                    MessageUtil.send(
                        player,
                        plugin.configManager.pluginConfig.messages.prefix,
                        plugin.configManager.pluginConfig.messages.deadCannotUseShrines
                    )
                }

                "NOT_ENOUGH_ITEMS" -> {
                    MessageUtil.send(
                        player,
                        plugin.configManager.pluginConfig.messages.prefix,
                        plugin.configManager.pluginConfig.messages.notEnoughItems,
                        mapOf(
                            "cost" to (revivalService.getRevivalCost(soulUuid)?.toString() ?: "0"),
                            "item" to plugin.configManager.pluginConfig.costItem.name
                        )
                    )
                }

                else -> {
                    MessageUtil.send(
                        player,
                        plugin.configManager.pluginConfig.messages.prefix,
                        plugin.configManager.pluginConfig.messages.soulUnavailable
                    )
                }
            }
        }
    }

    @EventHandler
    fun onSoulInventoryDrag(event: InventoryDragEvent) {
        val topInventory = event.view.topInventory
        // A drag is cancelled whenever a soul inventory is on top, even one that touches only the
        // player's own slots.
        if (revivalService.isSoulInventory(topInventory)) {
            event.isCancelled = true
        }
    }
}
