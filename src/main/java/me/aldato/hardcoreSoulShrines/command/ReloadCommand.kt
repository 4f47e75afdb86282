package me.aldato.hardcoreSoulShrines.command

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.util.MessageUtil
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

/**
 * Executor of /shrinereload; MainCommand calls execute for /shrine reload after its own
 * permission check.
 */
class ReloadCommand(private val plugin: HardcoreSoulShrines) : CommandExecutor {
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (!sender.hasPermission("hardcoresoulshrines.admin")) {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.noPermission)
            return true
        }
        return execute(sender)
    }

    fun execute(sender: CommandSender): Boolean {
        plugin.reloadPlugin()
        // Sent after the reload, so the new messages apply.
        MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.reloadComplete)
        return true
    }
}
