/*
 * Bukkit plugin entry point: on enable it builds the config, the shrine and revival services, the
 * listeners and the commands, so each exists before anything that takes it. On disable it shuts
 * the services down, cancels scheduled tasks and saves. reloadPlugin repeats the loading steps.
 */
package me.aldato.hardcoreSoulShrines

import me.aldato.hardcoreSoulShrines.command.CommandManager
import me.aldato.hardcoreSoulShrines.config.ConfigManager
import me.aldato.hardcoreSoulShrines.listener.PlayerDeathListener
import me.aldato.hardcoreSoulShrines.listener.ShrineBlockListener
import me.aldato.hardcoreSoulShrines.listener.ShrineInteractListener
import me.aldato.hardcoreSoulShrines.service.RevivalService
import me.aldato.hardcoreSoulShrines.service.ShrineService

import org.bukkit.plugin.java.JavaPlugin

class HardcoreSoulShrines : JavaPlugin() {
    lateinit var configManager: ConfigManager
        private set
    lateinit var shrineService: ShrineService
        private set
    lateinit var revivalService: RevivalService
        private set
    private lateinit var commandManager: CommandManager

    override fun onEnable() {
        // Writes the bundled config.yml only if none exists yet, so ConfigManager.load below has a
        // file to read on first run.
        saveDefaultConfig()

        configManager = ConfigManager(this)
        configManager.load()

        shrineService = ShrineService(this, configManager)
        // Built after shrineService because it takes it as a dependency.
        revivalService = RevivalService(this, configManager, shrineService)

        shrineService.restoreShrineMarkers()
        revivalService.syncOnlinePlayers()

        server.pluginManager.registerEvents(ShrineInteractListener(this, shrineService, revivalService), this)
        server.pluginManager.registerEvents(ShrineBlockListener(shrineService), this)
        server.pluginManager.registerEvents(PlayerDeathListener(this, revivalService), this)

        commandManager = CommandManager(this, shrineService, revivalService)
        commandManager.registerCommands()
    }

    override fun onDisable() {
        revivalService.shutdown()
        shrineService.shutdown()
        // Saving runs only after the services are shut down and this plugin's tasks are cancelled.
        server.scheduler.cancelTasks(this)

        shrineService.save()
        revivalService.save()
    }

    fun reloadPlugin() {
        // Same order as onEnable: config first, then the services, then the shrine markers and the
        // online-player sync.
        configManager.load()
        shrineService.reload()
        revivalService.reload()
        shrineService.restoreShrineMarkers()
        revivalService.syncOnlinePlayers()
    }
}
