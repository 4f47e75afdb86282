/*
 * Loads the plugin settings and keeps a second YAML file, data.yml in the plugin's data folder,
 * which holds shrines under "shrines.<id>" and player death records under "players.<uuid>". load
 * must run first: it creates the folder and file when they are absent, builds pluginConfig from
 * the reloaded config, and reads data.yml into an in-memory tree. Every other method reads or
 * writes that tree. The load methods turn it into fresh maps, while each save method replaces a
 * whole section from the given collection and then writes the file at once. Item stacks are cloned
 * both when read and when stored.
 */
package me.aldato.hardcoreSoulShrines.config

import java.io.File
import java.util.UUID

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.model.PlayerDeathData
import me.aldato.hardcoreSoulShrines.model.ShrineData

import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.inventory.ItemStack

class ConfigManager(private val plugin: HardcoreSoulShrines) {
    /**
     * Only load sets this; reading it before load has run throws, as with any unset lateinit
     * property.
     */
    lateinit var pluginConfig: PluginConfig
        private set

    private lateinit var dataFile: File
    private lateinit var dataConfig: YamlConfiguration

    fun load() {
        if (!plugin.dataFolder.exists()) {
            plugin.dataFolder.mkdirs()
        }

        // Reloading before parsing lets a second call to load pick up edits made to the config
        // file on disk.
        plugin.reloadConfig()
        pluginConfig = PluginConfig.from(plugin.config)

        dataFile = File(plugin.dataFolder, "data.yml")
        // An empty file is created on first run, so the tree starts empty and both load methods
        // return empty maps.
        if (!dataFile.exists()) {
            dataFile.createNewFile()
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile)
    }

    fun loadShrines(): MutableMap<String, ShrineData> {
        // A linked map keeps entries in the key order found in the file.
        val result = linkedMapOf<String, ShrineData>()
        val shrinesSection = dataConfig.getConfigurationSection("shrines") ?: return result

        for (id in shrinesSection.getKeys(false)) {
            val path = "shrines.$id"
            // Entries with no world are dropped; missing coordinates and times read as 0, and a
            // missing name reads as an empty string.
            val worldName = dataConfig.getString("$path.world") ?: continue
            result[id] = ShrineData(
                id = id,
                worldName = worldName,
                x = dataConfig.getInt("$path.x"),
                y = dataConfig.getInt("$path.y"),
                z = dataConfig.getInt("$path.z"),
                name = dataConfig.getString("$path.name") ?: "",
                createdBy = dataConfig.getString("$path.created-by", "unknown") ?: "",
                createdAt = dataConfig.getLong("$path.created-at"),
                lastRevivalAt = dataConfig.getLong("$path.last-revival-at"),
                displayEntityUuid = dataConfig.getString("$path.display-entity-uuid")
            )
        }

        return result
    }

    fun saveShrines(shrines: Collection<ShrineData>) {
        // Clearing the section first means a shrine left out of the collection is removed from the
        // file rather than kept; if two shrines share an id, only the last one stays.
        dataConfig.set("shrines", null)

        for (shrine in shrines) {
            val path = "shrines.${shrine.id}"
            dataConfig.set("$path.world", shrine.worldName)
            dataConfig.set("$path.x", shrine.x)
            dataConfig.set("$path.y", shrine.y)
            dataConfig.set("$path.z", shrine.z)
            dataConfig.set("$path.name", shrine.name)
            dataConfig.set("$path.created-by", shrine.createdBy)
            dataConfig.set("$path.created-at", shrine.createdAt)
            dataConfig.set("$path.last-revival-at", shrine.lastRevivalAt)
            dataConfig.set("$path.display-entity-uuid", shrine.displayEntityUuid)
        }

        // Each save rewrites the whole file, including the players section as it currently stands
        // in the tree.
        saveData()
    }

    fun loadPlayerDeathData(): MutableMap<UUID, PlayerDeathData> {
        val result = linkedMapOf<UUID, PlayerDeathData>()
        val playersSection = dataConfig.getConfigurationSection("players") ?: return result

        for (key in playersSection.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped
            val uuid = runCatching { UUID.fromString(key) }.getOrNull() ?: continue
            val path = "players.$key"
            result[uuid] = PlayerDeathData(
                uuid = uuid,
                lastKnownName = dataConfig.getString("$path.name", "Unknown") ?: "",
                deathCount = dataConfig.getInt("$path.death-count"),
                revivalCount = dataConfig.getInt("$path.revival-count"),
                isDead = dataConfig.getBoolean("$path.is-dead"),
                hasPendingRevival = dataConfig.getBoolean("$path.has-pending-revival"),
                pendingShrineId = dataConfig.getString("$path.pending-shrine-id"),
                lastDeathAt = dataConfig.getLong("$path.last-death-at"),
                lastDeathLocation = dataConfig.getLocation("$path.last-death-location"),
                storedInventoryContents = readItemStackList("$path.stored-inventory-contents"),
                storedArmorContents = readItemStackList("$path.stored-armor-contents"),
                storedOffHand = dataConfig.getItemStack("$path.stored-offhand")?.clone()
            )
        }

        return result
    }

    fun savePlayerDeathData(playerData: Collection<PlayerDeathData>) {
        // The section is rebuilt from scratch here too, so the collection must hold every player
        // record that should survive.
        dataConfig.set("players", null)

        for (data in playerData) {
            val path = "players.${data.uuid}"
            dataConfig.set("$path.name", data.lastKnownName)
            dataConfig.set("$path.death-count", data.deathCount)
            dataConfig.set("$path.revival-count", data.revivalCount)
            dataConfig.set("$path.is-dead", data.isDead)
            dataConfig.set("$path.has-pending-revival", data.hasPendingRevival)
            dataConfig.set("$path.pending-shrine-id", data.pendingShrineId)
            dataConfig.set("$path.last-death-at", data.lastDeathAt)
            dataConfig.set("$path.last-death-location", data.lastDeathLocation)
            // Copies are stored so that later changes to the live stacks do not alter the tree
            // before it is written.
            dataConfig.set("$path.stored-inventory-contents", data.storedInventoryContents.map { it?.clone() })
            dataConfig.set("$path.stored-armor-contents", data.storedArmorContents.map { it?.clone() })
            dataConfig.set("$path.stored-offhand", data.storedOffHand?.clone())
        }

        saveData()
    }

    // Entries that are not item stacks become null slots
    private fun readItemStackList(path: String): List<ItemStack?> {
        // A missing path, or one holding no list, gives an empty list rather than null.
        return dataConfig.getList(path)?.map { value -> (value as? ItemStack)?.clone() } ?: emptyList()
    }

    private fun saveData() {
        // An IOException from a failed write is not caught here and passes to the caller.
        dataConfig.save(dataFile)
    }
}
