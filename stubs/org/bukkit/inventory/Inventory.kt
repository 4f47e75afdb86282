// Stand-in for the Paper server API (org.bukkit.inventory): inventories, menus and item stacks.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

interface InventoryHolder {
    fun getInventory(): Inventory
}

enum class EquipmentSlot { HAND, OFF_HAND }

open class Inventory(val holder: InventoryHolder?, val size: Int, val title: String = "") {
    private val slots = arrayOfNulls<ItemStack>(size)

    val contents: Array<ItemStack?> get() = slots.copyOf()

    fun getItem(index: Int): ItemStack? = slots[index]

    fun setItem(index: Int, item: ItemStack?) {
        slots[index] = item?.takeIf { it.type != Material.AIR }
    }

    fun clear() = slots.fill(null)
}

/** Slots 0 to 35 hold storage, 36 to 39 armour and 40 the off hand. */
class PlayerInventory : Inventory(null, 41) {
    var storageContents: Array<ItemStack?>
        get() = contents.copyOfRange(0, 36)
        set(value) = (0 until 36).forEach { setItem(it, value.getOrNull(it)) }

    var armorContents: Array<ItemStack?>
        get() = contents.copyOfRange(36, 40)
        set(value) = (0 until 4).forEach { setItem(36 + it, value.getOrNull(it)) }

    val itemInOffHand: ItemStack get() = getItem(40) ?: ItemStack(Material.AIR)

    fun setItemInOffHand(item: ItemStack?) = setItem(40, item)

    /** Puts items into storage, onto like stacks of up to 64 or into empty slots in slot order. */
    fun addItem(item: ItemStack) {
        // Items that do not fit are discarded and every material stacks to 64; Bukkit returns the
        // leftovers and uses each material's maximum stack size.
        var left = item.amount
        for (index in 0 until 36) {
            val current = getItem(index)
            if (left == 0 || current != null && (current.type != item.type || current.itemMeta != item.itemMeta)) continue
            val moved = minOf(64 - (current?.amount ?: 0), left)
            setItem(index, (current ?: item.clone().also { it.amount = 0 }).also { it.amount += moved })
            left -= moved
        }
    }
}

class InventoryView(val topInventory: Inventory, val bottomInventory: Inventory, val player: Player)

class ItemStack(var type: Material, var amount: Int = 1) {
    /**
     * Only player heads get SkullMeta; Bukkit gives many other materials their own meta types too.
     */
    private var meta: ItemMeta? = null

    /** A copy: changes apply only once it is set back. */
    var itemMeta: ItemMeta
        get() = meta?.copy() ?: if (type == Material.PLAYER_HEAD) SkullMeta() else ItemMeta()
        set(value) {
            meta = value.copy()
        }

    fun clone(): ItemStack = ItemStack(type, amount).also { it.meta = meta?.copy() }

    override fun equals(other: Any?): Boolean =
        other is ItemStack && other.type == type && other.amount == amount && other.itemMeta == itemMeta

    override fun hashCode(): Int = type.hashCode() * 31 + amount

    override fun toString(): String = "$type x$amount"
}
