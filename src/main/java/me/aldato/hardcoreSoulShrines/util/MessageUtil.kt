/*
 * Builds messages by substituting {key} placeholders, then translating '&' colour codes, and sends
 * them with a prefix prepended.
 */
package me.aldato.hardcoreSoulShrines.util

import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

object MessageUtil {
    fun colorize(message: String): String {
        return ChatColor.translateAlternateColorCodes('&', message)
    }

    fun applyPlaceholders(message: String, placeholders: Map<String, String>): String {
        var result = message
        placeholders.forEach { (key, value) ->
            result = result.replace("{$key}", value)
        }
        // Colouring runs after substitution, so colour codes inside placeholder values are
        // translated too.
        return colorize(result)
    }

    fun send(
        sender: CommandSender,
        prefix: String,
        message: String,
        placeholders: Map<String, String> = emptyMap()
    ) {
        // Placeholders inside the prefix are replaced as well.
        sender.sendMessage(applyPlaceholders(prefix + message, placeholders))
    }
}
