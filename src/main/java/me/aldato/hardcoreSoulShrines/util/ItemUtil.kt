/*
 * Copies inventory arrays and counts or removes one material across a player's storage slots;
 * removal checks the total first, so a short supply leaves the inventory unchanged.
 */
package me.aldato.hardcoreSoulShrines.util

import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory

object ItemUtil {

    fun cloneContents(contents: Array<ItemStack?>): List<ItemStack?> {
        return contents.map { item ->
            item?.clone()?.takeIf { it.type != Material.AIR }
        }
    }

    fun countMaterial(inventory: PlayerInventory, material: Material): Int {
        return inventory.storageContents
            .filterNotNull()
            .filter { it.type == material }
            .sumOf { it.amount }
    }

    fun removeMaterial(inventory: PlayerInventory, material: Material, amount: Int): Boolean {
        // A shortfall returns false here before any slot is touched.
        if (countMaterial(inventory, material) < amount) {
            return false
        }

        var remaining = amount
        for (slot in inventory.storageContents.indices) {
            val item = inventory.getItem(slot) ?: continue
            if (item.type != material) {
                continue
            }

            // Example: removing 10 from stacks of 6 and 8 clears the first stack, then leaves 4 in
            // the second.
            if (item.amount <= remaining) {
                remaining -= item.amount
                inventory.setItem(slot, null)
            } else {
                item.amount -= remaining
                inventory.setItem(slot, item)
                remaining = 0
            }

            if (remaining <= 0) {
                return true
            }
        }

        return remaining <= 0
    }
}
