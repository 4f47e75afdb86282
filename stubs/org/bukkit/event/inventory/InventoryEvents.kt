// Stand-in for the Paper server API (org.bukkit.event.inventory): clicks and drags in an open menu.
package org.bukkit.event.inventory

import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack

class InventoryClickEvent(val view: InventoryView, val clickedInventory: Inventory?, val currentItem: ItemStack?) : Event(), Cancellable {
    override var isCancelled = false
    val whoClicked: Player get() = view.player
}

class InventoryDragEvent(val view: InventoryView) : Event(), Cancellable {
    override var isCancelled = false
}
