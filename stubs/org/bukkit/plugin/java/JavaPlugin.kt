// Stand-in for the Paper server API (org.bukkit.plugin.java): the plugin base class, given its
// server, data folder and plugin.yml by the loader.
package org.bukkit.plugin.java

import java.io.File
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration

abstract class JavaPlugin {
    lateinit var server: Server
        private set
    lateinit var dataFolder: File
        private set
    lateinit var name: String
        private set
    private var configuration: FileConfiguration? = null

    val config: FileConfiguration get() = configuration ?: reloadConfig().let { configuration!! }

    internal fun init(server: Server, dataFolder: File, description: Map<*, *>) {
        this.server = server
        this.dataFolder = dataFolder
        name = description["name"].toString()
        (description["commands"] as? Map<*, *>)?.keys?.forEach { server.commands[it.toString()] = PluginCommand(it.toString()) }
    }

    open fun onEnable() {}

    open fun onDisable() {}

    fun getCommand(name: String): PluginCommand? = server.commands[name]

    /** Copies the jar's config.yml into the data folder when none is there. */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.classLoader.getResourceAsStream("config.yml")!!.use { input -> file.outputStream().use(input::copyTo) }
    }

    fun reloadConfig() {
        configuration = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml"))
    }
}
