// Stand-in for the Paper server's part: loads the plugin that plugin.yml names, as a server does,
// and turns console lines (syntax in the README) into the server's events, commands and ticks.
// It is not part of the plugin and is kept out of its jar.
package standin

import io.papermc.paper.event.player.AsyncChatEvent
import java.io.File
import java.io.PrintStream
import kotlin.math.ceil
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockExplodeEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerRespawnEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

class Console(private val baseDir: File, val out: PrintStream) {
    val server = Server(out)
    lateinit var plugin: JavaPlugin
        private set
    private val console = ConsoleCommandSender(server)
    /** Placed blocks and the names of players who have joined, kept as a server keeps its worlds. */
    private val stateFile = File(baseDir, "server-state.yml")

    private class Unreadable : Exception()

    fun start() {
        Bukkit.server = server
        val state = YamlConfiguration.loadConfiguration(stateFile)
        state.getStringList("players").forEach(server::playerFor)
        state.getStringList("blocks").map { it.split(' ') }.forEach { (world, x, y, z, type) ->
            server.getWorld(world).getBlockAt(x.toInt(), y.toInt(), z.toInt()).type = Material.valueOf(type)
        }
        val description = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<*, *>>(it) }
        plugin = Class.forName(description["main"].toString()).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(server, File(baseDir, "plugins/${description["name"]}"), description)
        plugin.onEnable()
        out.println("[server] Enabled ${plugin.name}")
    }

    fun stop() {
        plugin.onDisable()
        YamlConfiguration().apply {
            set("players", server.players.values.map { it.name })
            set("blocks", server.worlds.values.flatMap { world -> world.placed.map { (at, type) -> "${world.name} ${at.first} ${at.second} ${at.third} $type" } })
        }.save(stateFile)
        out.println("[server] Stopped")
    }

    /** Runs one console line; false once it is stop. */
    fun exec(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        fun word(index: Int): String = words.getOrNull(index) ?: throw Unreadable()
        fun int(index: Int): Int = word(index).toIntOrNull() ?: throw Unreadable()
        fun double(index: Int): Double = word(index).toDoubleOrNull() ?: throw Unreadable()
        fun material(index: Int): Material = Material.matchMaterial(word(index)) ?: throw Unreadable()
        fun player(index: Int): Player = server.getPlayerExact(word(index)) ?: throw Unreadable()
        fun block(index: Int, player: Player) = player.world.getBlockAt(int(index), int(index + 1), int(index + 2))
        try {
            when (words[0]) {
                "" -> Unit
                "join" -> server.playerFor(word(1)).takeIf { !it.isOnline }?.let {
                    it.isOnline = true
                    call(PlayerJoinEvent(it))
                }
                "quit" -> player(1).let {
                    call(PlayerQuitEvent(it))
                    it.closeInventory()
                    it.isOnline = false
                }
                "op" -> (server.players.values.firstOrNull { it.name == word(1) } ?: throw Unreadable()).isOp = true
                "cmd", "tab" -> {
                    val sender: CommandSender = if (word(1) == "console") console else player(1)
                    // Split on single spaces, as a server does: doubled spaces give empty arguments.
                    val parts = (line.trimStart().split(Regex("\\s+"), 3).getOrNull(2) ?: throw Unreadable()).split(" ")
                    val label = parts[0].lowercase()
                    val args = parts.drop(1)
                    val command = server.commands[label] ?: throw Unreadable()
                    if (words[0] == "cmd") {
                        // The executor's result is ignored and no permission from plugin.yml is
                        // checked; Paper checks that permission first and sends the usage when the
                        // executor returns false.
                        command.executor?.onCommand(sender, command, label, args.toTypedArray())
                    } else {
                        // A missing completer or a null result prints an empty list; Paper falls
                        // back to the names of online players.
                        out.println("[tab] " + command.tabCompleter?.onTabComplete(sender, command, label, args.toTypedArray()).orEmpty().joinToString(" "))
                    }
                }
                "chat" -> player(1).let {
                    val text = line.trim().split(Regex("\\s+"), 3).getOrNull(2) ?: throw Unreadable()
                    // The event is fired on the calling thread and waited for here; Paper fires
                    // chat events for players asynchronously.
                    if (!call(AsyncChatEvent(it, Component.text(text))).isCancelled) out.println("[chat] ${it.name}: $text")
                }
                "setblock" -> server.getWorld(word(1)).getBlockAt(int(2), int(3), int(4)).type = material(5)
                "tp" -> player(1).teleport(Location(server.getWorld(word(2)), double(3), double(4), double(5)))
                "look" -> player(1).lookAt(int(2), int(3), int(4))
                "rightclick" -> player(1).let { call(PlayerInteractEvent(it, Action.RIGHT_CLICK_BLOCK, block(2, it), EquipmentSlot.HAND)) }
                "click", "drag" -> click(player(1), int(2), words[0] == "drag")
                "give" -> player(1).inventory.addItem(ItemStack(material(2), int(3)))
                "die" -> die(player(1))
                "respawn" -> player(1).let {
                    // The player is moved to the world spawn before the event, so a listener
                    // cannot change where they land; Paper lets PlayerRespawnEvent set the respawn
                    // location first.
                    it.teleport(server.getWorld("world").spawnLocation)
                    call(PlayerRespawnEvent(it))
                }
                "break" -> player(1).let { player ->
                    val block = block(2, player)
                    // An uncancelled break only turns the block to air; no items drop, unlike on
                    // Paper.
                    if (!call(BlockBreakEvent(block, player)).isCancelled) block.type = Material.AIR
                }
                "explode" -> explode(server.getWorld(word(1)).getBlockAt(int(2), int(3), int(4)), double(5), words.getOrNull(6) == "block")
                "tick" -> repeat(if (words.size > 1) int(1) else 1) { server.scheduler.tick() }
                "show" -> show(player(1))
                "displays" -> server.entities.values.filterIsInstance<TextDisplay>().forEach {
                    val text = ChatColor.stripColor(LegacyComponentSerializer.legacySection().serialize(it.text()))
                    out.println("[display] ${it.location}: ${text.replace("\n", " | ")}")
                }
                "stop" -> return false
                else -> throw Unreadable()
            }
        } catch (e: Unreadable) {
            out.println("[server] cannot read: $line")
        } catch (e: Exception) {
            out.println("[server] error: $e at ${e.stackTrace.firstOrNull()}")
        }
        return true
    }

    private fun <T : Event> call(event: T): T = server.pluginManager.callEvent(event)

    /** An uncancelled click swaps the slot with the cursor; an uncancelled drag puts the cursor into an empty slot. */
    private fun click(player: Player, slot: Int, drag: Boolean) {
        val view = player.openInventory ?: throw Unreadable()
        val top = slot < view.topInventory.size
        val inventory = if (top) view.topInventory else view.bottomInventory
        val index = if (top) slot else slot - view.topInventory.size
        // Only a plain swap with the cursor is modelled; click types such as shift-click, which
        // Paper reports, do not exist here.
        val event = if (drag) InventoryDragEvent(view) else InventoryClickEvent(view, inventory, inventory.getItem(index))
        if ((call(event) as Cancellable).isCancelled || drag && inventory.getItem(index) != null) return
        val held = player.cursor
        player.cursor = inventory.getItem(index)
        inventory.setItem(index, held)
    }

    private fun die(player: Player) {
        val drops = player.inventory.contents.filterNotNull().map { it.clone() }.toMutableList()
        val event = call(PlayerDeathEvent(player, drops, minOf(player.level * 7, 100)))
        player.inventory.clear()
        player.level = 0
        player.closeInventory()
        out.println("[death] ${player.name} drops: ${event.drops.joinToString().ifEmpty { "nothing" }}; xp: ${event.droppedExp}")
    }

    private fun explode(center: Block, radius: Double, byBlock: Boolean) {
        val reach = ceil(radius).toInt()
        val blocks = mutableListOf<Block>()
        for (dx in -reach..reach) for (dy in -reach..reach) for (dz in -reach..reach) {
            val block = center.world.getBlockAt(center.x + dx, center.y + dy, center.z + dz)
            // Blast resistance plays no part: each non-air block within the radius goes. With
            // radius 1.5, reach is 2 and the limit 2.25 takes face and edge neighbours (1 and 2)
            // but not corners (3).
            if (dx * dx + dy * dy + dz * dz <= radius * radius && block.type != Material.AIR) blocks += block
        }
        val location = Location(center.world, center.x + 0.5, center.y + 0.5, center.z + 0.5)
        val event = if (byBlock) BlockExplodeEvent(center, blocks) else EntityExplodeEvent(location, blocks)
        if (!(call(event) as Cancellable).isCancelled) blocks.forEach { it.type = Material.AIR }
    }

    private fun show(player: Player) {
        fun describe(item: ItemStack): String = item.itemMeta.let { meta ->
            listOfNotNull(item.toString(), meta.displayName?.let { "\"${ChatColor.stripColor(it)}\"" }, meta.lore?.joinToString(" / ") { ChatColor.stripColor(it) })
                .joinToString(" ")
        }
        out.println("[show] ${player.name} ${player.location} ${player.gameMode}")
        val items = player.inventory.contents.withIndex().filter { it.value != null }
        out.println("[show] inventory: " + items.joinToString { "${it.index}=${it.value}" }.ifEmpty { "empty" })
        player.cursor?.let { out.println("[show] cursor: $it") }
        val menu = player.openInventory?.topInventory ?: return
        out.println("[show] menu: ${ChatColor.stripColor(menu.title)}")
        menu.contents.forEachIndexed { slot, item -> if (item != null) out.println("[show] slot $slot: ${describe(item)}") }
    }
}

fun main() {
    val console = Console(File("."), System.out)
    console.start()
    while (console.exec(readlnOrNull() ?: "stop")) continue
    console.stop()
}
