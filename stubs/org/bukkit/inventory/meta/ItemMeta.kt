// Stand-in for the Paper server API (org.bukkit.inventory.meta): an item's name, lore and tags.
package org.bukkit.inventory.meta

import org.bukkit.OfflinePlayer
import org.bukkit.persistence.PersistentDataContainer

open class ItemMeta {
    private var name: String? = null
    var lore: List<String>? = null
    var persistentDataContainer = PersistentDataContainer()
        private set

    val displayName: String? get() = name

    fun setDisplayName(name: String?) {
        this.name = name
    }

    open fun copy(): ItemMeta = copyInto(ItemMeta())

    protected fun <T : ItemMeta> copyInto(target: T): T = target.also {
        it.name = name
        // The copy shares this lore list, whereas Bukkit's clone gives the copy its own list.
        it.lore = lore
        it.persistentDataContainer = persistentDataContainer.copy()
    }

    override fun equals(other: Any?): Boolean = other is ItemMeta && other.javaClass == javaClass &&
        other.name == name && other.lore == lore && other.persistentDataContainer == persistentDataContainer

    override fun hashCode(): Int = (name?.hashCode() ?: 0) * 31 + (lore?.hashCode() ?: 0)
}

class SkullMeta : ItemMeta() {
    var owningPlayer: OfflinePlayer? = null

    override fun copy(): ItemMeta = copyInto(SkullMeta()).also { it.owningPlayer = owningPlayer }

    override fun equals(other: Any?): Boolean = super.equals(other) && (other as SkullMeta).owningPlayer?.uniqueId == owningPlayer?.uniqueId

    override fun hashCode(): Int = super.hashCode()
}
