// Stand-in for the Paper server API (org.bukkit.persistence): tagged values on blocks, entities and items.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<P, C> private constructor(val complexType: Class<C>) {
    companion object {
        val STRING = PersistentDataType<String, String>(String::class.java)
        val INTEGER = PersistentDataType<Int, Int>(Int::class.javaObjectType)
        val BYTE = PersistentDataType<Byte, Byte>(Byte::class.javaObjectType)
    }
}

class PersistentDataContainer {
    private val values = linkedMapOf<NamespacedKey, Any>()

    fun <P, C : Any> set(key: NamespacedKey, type: PersistentDataType<P, C>, value: C) {
        values[key] = value
    }

    /**
     * A value stored under another type gives null; Bukkit throws IllegalArgumentException.
     */
    fun <P, C : Any> get(key: NamespacedKey, type: PersistentDataType<P, C>): C? =
        values[key]?.takeIf { type.complexType.isInstance(it) }?.let { type.complexType.cast(it) }

    fun remove(key: NamespacedKey) {
        values.remove(key)
    }

    fun copy(): PersistentDataContainer = PersistentDataContainer().also { it.values.putAll(values) }

    override fun equals(other: Any?): Boolean = other is PersistentDataContainer && other.values == values

    override fun hashCode(): Int = values.hashCode()
}
