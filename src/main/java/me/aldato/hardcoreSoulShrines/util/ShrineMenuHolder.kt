/*
 * Tags a shrine menu inventory with its shrine id, page and view.
 */
package me.aldato.hardcoreSoulShrines.util

import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

class ShrineMenuHolder(
    val shrineId: String,
    val page: Int,
    val view: ShrineMenuView
) : InventoryHolder {
    /**
     * Must be assigned before getInventory is called, or access throws.
     */
    lateinit var menuInventory: Inventory

    override fun getInventory(): Inventory = menuInventory
}
