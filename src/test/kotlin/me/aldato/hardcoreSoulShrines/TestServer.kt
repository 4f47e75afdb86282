package me.aldato.hardcoreSoulShrines

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import me.aldato.hardcoreSoulShrines.model.PlayerDeathData
import me.aldato.hardcoreSoulShrines.model.ShrineData
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import standin.Console

const val P = "[HardcoreSoulShrines] "

/** The stand-in server with the plugin loaded from plugin.yml, driven by console lines. */
class TestServer(val dir: File = Files.createTempDirectory("shrines").toFile()) {
    private val buffer = ByteArrayOutputStream()
    val console = Console(dir, PrintStream(buffer, true)).also { it.start() }
    val plugin get() = console.plugin as HardcoreSoulShrines
    val dataFolder get() = File(dir, "plugins/HardcoreSoulShrines")

    /** Runs the lines and returns what they printed, particles and sounds left out. */
    fun run(vararg lines: String): List<String> {
        val mark = buffer.size()
        lines.forEach { console.exec(it) }
        return buffer.toString().substring(mark).lines().filter { it.isNotEmpty() && !it.startsWith("[particle]") && !it.startsWith("[sound]") }
    }

    fun output(): String = buffer.toString()

    fun player(name: String): Player = console.server.getPlayerExact(name)!!

    fun data(name: String): PlayerDeathData =
        plugin.revivalService.getDeathData(console.server.getOfflinePlayers().first { it.name == name })

    fun shrine(): ShrineData = plugin.shrineService.listShrines().single()

    fun restart(): TestServer {
        console.stop()
        return TestServer(dir)
    }

    /** An op Steve at spawn facing a shrine at 3 64 0, and Alex; returns what the create printed. */
    fun withShrine(name: String = "Old Altar"): List<String> =
        run("join Steve", "op Steve", "join Alex", "setblock world 3 64 0 BEACON", "look Steve 3 64 0", "cmd Steve shrine create $name")

    /** Edits config.yml and reloads the plugin. */
    fun reconfigure(vararg pairs: Pair<String, Any?>) {
        val file = File(dataFolder, "config.yml")
        YamlConfiguration.loadConfiguration(file).apply { pairs.forEach { (path, value) -> set(path, value) } }.save(file)
        run("cmd console shrine reload")
    }
}
