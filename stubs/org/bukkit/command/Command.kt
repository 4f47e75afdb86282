// Stand-in for the Paper server API (org.bukkit.command): senders and the commands of plugin.yml.
package org.bukkit.command

import org.bukkit.ChatColor
import org.bukkit.Server

interface CommandSender {
    val name: String

    fun sendMessage(message: String)

    fun hasPermission(name: String): Boolean
}

/** The console: every permission; its messages print as [console]. */
class ConsoleCommandSender(private val server: Server) : CommandSender {
    override val name = "CONSOLE"

    override fun sendMessage(message: String) = server.out.println("[console] ${ChatColor.stripColor(message)}")

    override fun hasPermission(name: String): Boolean = true
}

open class Command(val name: String)

class PluginCommand(name: String) : Command(name) {
    var executor: CommandExecutor? = null
    var tabCompleter: TabCompleter? = null
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): MutableList<String>?
}
