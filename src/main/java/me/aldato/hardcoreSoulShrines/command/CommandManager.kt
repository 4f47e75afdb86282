/*
 * Connects the shrine and shrinereload commands to their handlers. One ReloadCommand is shared by
 * the direct command and by MainCommand, which also supplies tab completion.
 */
package me.aldato.hardcoreSoulShrines.command

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.service.RevivalService
import me.aldato.hardcoreSoulShrines.service.ShrineService

class CommandManager(private val plugin: HardcoreSoulShrines, private val shrineService: ShrineService, private val revivalService: RevivalService) {
    fun registerCommands() {
        val reloadCommand = ReloadCommand(plugin)
        val mainCommand = MainCommand(plugin, shrineService, revivalService, reloadCommand)
        // getCommand returns null for a command not declared in plugin.yml, so that command is
        // skipped without error.
        plugin.getCommand("shrine")?.apply {
            executor = mainCommand
            tabCompleter = mainCommand
        }
        plugin.getCommand("shrinereload")?.apply {
            executor = reloadCommand
        }
    }
}
