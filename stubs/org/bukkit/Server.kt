// Stand-in for the Paper server API (org.bukkit): only what the plugin calls and the console of
// standin/ needs. The real server is not served by any registry that the build reaches.
package org.bukkit

import java.io.PrintStream
import java.util.UUID
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    lateinit var server: Server

    fun getPlayer(uuid: UUID): Player? = server.getPlayer(uuid)
    fun getPlayerExact(name: String): Player? = server.getPlayerExact(name)
    fun getOfflinePlayer(uuid: UUID): OfflinePlayer = server.getOfflinePlayer(uuid)
    fun getOfflinePlayers(): Array<OfflinePlayer> = server.getOfflinePlayers()
    fun getWorld(name: String): World? = server.getWorld(name)
    fun createInventory(holder: InventoryHolder?, size: Int, title: String): Inventory = Inventory(holder, size, title)
}

interface OfflinePlayer {
    val uniqueId: UUID
    val name: String?
}

/** Worlds are made on first use; every player who has joined stays known, online or not. */
class Server(val out: PrintStream) {
    val pluginManager = PluginManager()
    val scheduler = BukkitScheduler()
    internal val worlds = linkedMapOf<String, World>()
    internal val players = linkedMapOf<UUID, Player>()
    internal val entities = linkedMapOf<UUID, Entity>()
    internal val commands = linkedMapOf<String, PluginCommand>()

    val onlinePlayers: Collection<Player> get() = players.values.filter { it.isOnline }

    /**
     * Unlike Bukkit, whose getWorld gives null for a name with no loaded world, this stub makes a
     * new world for any name, so other exists as soon as it is named.
     */
    fun getWorld(name: String): World = worlds.getOrPut(name) { World(this, name) }

    fun getPlayer(uuid: UUID): Player? = players[uuid]?.takeIf { it.isOnline }

    fun getPlayerExact(name: String): Player? = onlinePlayers.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun getOfflinePlayers(): Array<OfflinePlayer> = players.values.toTypedArray()

    fun getOfflinePlayer(uuid: UUID): OfflinePlayer = players[uuid] ?: object : OfflinePlayer {
        override val uniqueId = uuid
        override val name: String? = null
    }

    /**
     * This stub sends the message to no player; it only prints the stripped text and returns the
     * online count. Bukkit delivers the message to the players.
     */
    fun broadcastMessage(message: String): Int {
        out.println("[broadcast] ${ChatColor.stripColor(message)}")
        return onlinePlayers.size
    }

    /** The same name always gets the same UUID, as on an offline-mode server. */
    internal fun playerFor(name: String): Player {
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))
        return players.getOrPut(uuid) { Player(uuid, name, getWorld("world").spawnLocation) }
    }
}

object ChatColor {
    fun translateAlternateColorCodes(altColorChar: Char, text: String): String =
        Regex("(?i)${Regex.escape(altColorChar.toString())}([0-9a-fk-orx])").replace(text) { "§" + it.groupValues[1].lowercase() }

    fun stripColor(text: String): String = text.replace(Regex("(?i)§[0-9a-fk-orx]"), "")
}

enum class Material(val hasBlockEntity: Boolean = false) {
    AIR, STONE, BEACON(true), CHEST(true), TORCH, DIAMOND, EMERALD, BREAD, ARROW,
    IRON_HELMET, SHIELD, PLAYER_HEAD, BARRIER, SOUL_SAND, GRAY_STAINED_GLASS_PANE;

    companion object {
        fun matchMaterial(name: String): Material? =
            runCatching { valueOf(name.trim().uppercase().removePrefix("MINECRAFT:").replace(' ', '_')) }.getOrNull()
    }
}

enum class GameMode { SURVIVAL, SPECTATOR }

enum class Particle { ENCHANT }

enum class Sound { BLOCK_BEACON_POWER_SELECT }

data class NamespacedKey(val namespace: String, val key: String) {
    constructor(plugin: org.bukkit.plugin.java.JavaPlugin, key: String) : this(plugin.name.lowercase(), key.lowercase())
}
