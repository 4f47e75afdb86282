// Stand-in for the Paper server API (org.bukkit.configuration): YAML files read and written with
// SnakeYAML; locations and item stacks are kept as tagged maps.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.inventory.ItemStack
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

open class FileConfiguration : ConfigurationSection(linkedMapOf())

class YamlConfiguration : FileConfiguration() {
    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(yaml().dump(toPlain(map)))
    }

    companion object {
        fun loadConfiguration(file: File): YamlConfiguration = YamlConfiguration().also { config ->
            if (file.exists()) (fromPlain(yaml().load<Any?>(file.readText())) as? Map<*, *>)?.forEach { (k, v) -> config.map[k.toString()] = v }
        }

        private fun yaml() = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })

        /**
         * Items keep only type, amount, name and lore here, so their persistent data tags and a
         * skull's owner are lost on save, unlike Bukkit, which writes them in the item meta.
         */
        private fun toPlain(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toPlain(v) }
            is List<*> -> value.map(::toPlain)
            is Location -> mapOf("==" to "Location", "world" to value.world?.name, "x" to value.x, "y" to value.y, "z" to value.z,
                "yaw" to value.yaw.toDouble(), "pitch" to value.pitch.toDouble())
            is ItemStack -> value.itemMeta.let { meta ->
                mapOf("==" to "ItemStack", "type" to value.type.name, "amount" to value.amount, "name" to meta.displayName, "lore" to meta.lore)
                    .filterValues { it != null }
            }
            else -> value
        }

        private fun fromPlain(value: Any?): Any? = when {
            // An unknown world name gives a null world, unlike Bukkit, which throws.
            value is Map<*, *> && value["=="] == "Location" -> Location(
                (value["world"] as? String)?.let(Bukkit::getWorld), number(value["x"]), number(value["y"]), number(value["z"]),
                number(value["yaw"]).toFloat(), number(value["pitch"]).toFloat())
            value is Map<*, *> && value["=="] == "ItemStack" -> ItemStack(Material.valueOf(value["type"].toString()), (value["amount"] as Number).toInt()).apply {
                itemMeta = itemMeta.also { meta ->
                    meta.setDisplayName(value["name"] as String?)
                    meta.lore = (value["lore"] as List<*>?)?.map { it.toString() }
                }
            }
            value is Map<*, *> -> value.entries.associateTo(linkedMapOf<String, Any?>()) { (k, v) -> k.toString() to fromPlain(v) }
            value is List<*> -> value.map(::fromPlain)
            else -> value
        }

        private fun number(value: Any?): Double = (value as? Number)?.toDouble() ?: 0.0
    }
}
