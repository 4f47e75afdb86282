// Stand-in for the Paper server API (org.bukkit.configuration): a tree of values under dotted paths.
package org.bukkit.configuration

import org.bukkit.Location
import org.bukkit.inventory.ItemStack

open class ConfigurationSection(internal val map: MutableMap<String, Any?>) {
    private fun find(path: String): Any? = path.split('.').fold(map as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** Setting null removes the value. */
    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        var node = map
        for (key in keys.dropLast(1)) {
            node = node[key] as? MutableMap<String, Any?> ?: if (value == null) return else linkedMapOf<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(keys.last()) else node[keys.last()] = value
    }

    fun getString(path: String, def: String? = null): String? = find(path)?.toString() ?: def

    fun getInt(path: String, def: Int = 0): Int = (find(path) as? Number)?.toInt() ?: def

    fun getLong(path: String, def: Long = 0L): Long = (find(path) as? Number)?.toLong() ?: def

    fun getDouble(path: String, def: Double = 0.0): Double = (find(path) as? Number)?.toDouble() ?: def

    fun getBoolean(path: String, def: Boolean = false): Boolean = find(path) as? Boolean ?: def

    fun getStringList(path: String): List<String> = getList(path)?.mapNotNull { it?.toString() } ?: emptyList()

    fun getList(path: String): List<*>? = find(path) as? List<*>

    @Suppress("UNCHECKED_CAST")
    fun getConfigurationSection(path: String): ConfigurationSection? = (find(path) as? MutableMap<String, Any?>)?.let(::ConfigurationSection)

    /**
     * The deep flag is ignored and only top-level keys are returned; Bukkit with deep set also
     * lists nested paths such as a.b.
     */
    fun getKeys(deep: Boolean): Set<String> = map.keys

    fun getLocation(path: String): Location? = find(path) as? Location

    fun getItemStack(path: String): ItemStack? = find(path) as? ItemStack
}
