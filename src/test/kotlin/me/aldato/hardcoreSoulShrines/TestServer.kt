package me.aldato.hardcoreSoulShrines

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import org.bukkit.entity.Player
import standin.Console

/** The stand-in server with the plugin loaded from plugin.yml, driven by console lines. */
class TestServer(val dir: File = Files.createTempDirectory("shrines").toFile()) {
    private val buffer = ByteArrayOutputStream()
    val console = Console(dir, PrintStream(buffer, true)).also { it.start() }
    val plugin get() = console.plugin as HardcoreSoulShrines
    val dataFolder get() = File(dir, "plugins/HardcoreSoulShrines")

    /** Runs the lines and returns what they printed. */
    fun run(vararg lines: String): List<String> {
        val mark = buffer.size()
        lines.forEach { console.exec(it) }
        return buffer.toString().substring(mark).lines().filter { it.isNotEmpty() }
    }

    fun player(name: String): Player = console.server.getPlayerExact(name)!!

    fun restart(): TestServer {
        console.stop()
        return TestServer(dir)
    }

    /** An op Steve at spawn facing a shrine at 3 64 0, and Alex. */
    fun withShrine(name: String = "Old Altar"): List<String> =
        run("join Steve", "op Steve", "join Alex", "setblock world 3 64 0 BEACON", "look Steve 3 64 0", "cmd Steve shrine create $name")

    fun editConfig(vararg pairs: Pair<String, Any?>) {
        val file = File(dataFolder, "config.yml")
        val config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file)
        pairs.forEach { (path, value) -> config.set(path, value) }
        config.save(file)
    }
}
