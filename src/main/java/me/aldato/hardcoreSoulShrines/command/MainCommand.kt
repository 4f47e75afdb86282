/*
 * Handles the plugin's admin command by checking permission, routing the first argument to a
 * subcommand handler and answering with configured message templates. Shrine subcommands ask
 * ShrineService to find, create, remove, list or choose shrines. Player subcommands first resolve
 * a name to an OfflinePlayer and then query or revive that player through RevivalService. Each
 * handler reports its outcome itself and returns true, so the server never prints its own usage
 * text. Reload is passed to ReloadCommand, which decides its own return value.
 */
package me.aldato.hardcoreSoulShrines.command

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.service.RevivalService
import me.aldato.hardcoreSoulShrines.service.ShrineService
import me.aldato.hardcoreSoulShrines.util.MessageUtil
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player

/**
 * Executes and tab-completes one command. The constructor receives its services and the reload
 * handler, and the class keeps no state between calls.
 */
class MainCommand(
    private val plugin: HardcoreSoulShrines,
    private val shrineService: ShrineService,
    private val revivalService: RevivalService,
    private val reloadCommand: ReloadCommand
) : CommandExecutor, TabCompleter {
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // This gate runs before argument parsing, so without the admin permission even help and
        // reload are refused. Tab completion below has no such check.
        if (!sender.hasPermission("hardcoresoulshrines.admin")) {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.noPermission)
            return true
        }

        if (args.isEmpty()) {
            sendHelp(sender)
            return true
        }

        // The subcommand is lowercased first, so "Create" and "CREATE" both match. Any word not
        // listed here falls through to the help text.
        when (args[0].lowercase()) {
            "create" -> return handleCreate(sender, args)
            "remove" -> return handleRemove(sender)
            "list" -> return handleList(sender)
            "check" -> return handleCheck(sender, args)
            "force-revive" -> return handleForceRevive(sender, args)
            "reload" -> return reloadCommand.execute(sender)
        }

        sendHelp(sender)
        return true
    }

    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): MutableList<String> {
        // Suggestions depend on how many arguments have been typed so far. Each typed word is
        // matched as a case-insensitive prefix, so "re" offers both "remove" and "reload".
        return when (args.size) {
            1 -> listOf("create", "remove", "list", "check", "force-revive", "reload")
                .filter { it.startsWith(args[0], ignoreCase = true) }
                .toMutableList()

            2 -> {
                // Only check and force-revive take a player name as their second argument. Offline
                // players with no stored name are dropped by mapNotNull before filtering.
                when (args[0].lowercase()) {
                    "check", "force-revive" -> Bukkit.getOfflinePlayers()
                        .mapNotNull { it.name }
                        .filter { it.startsWith(args[1], ignoreCase = true) }
                        .sorted()
                        .toMutableList()

                    else -> mutableListOf()
                }
            }

            else -> mutableListOf()
        }
    }

    private fun handleCreate(sender: CommandSender, args: Array<out String>): Boolean {
        // Creating requires a Player because the shrine's location comes from the block that
        // player is looking at.
        val player = sender as? Player ?: run {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.playerOnly)
            return true
        }

        val target = shrineService.getTargetedBlock(player) ?: run {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.targetBlockRequired)
            return true
        }

        // Every word after "create" becomes the name. For example, "create Old Altar" gives "Old
        // Altar", while a bare "create" or only spaces gives null, leaving naming to createShrine.
        val providedName = args.drop(1).joinToString(" ").trim().ifBlank { null }
        shrineService.createShrine(target, player.name, providedName)
            .onSuccess { shrine ->
                MessageUtil.send(
                    sender,
                    plugin.configManager.pluginConfig.messages.prefix,
                    plugin.configManager.pluginConfig.messages.shrineCreated,
                    mapOf(
                        "id" to shrine.id,
                        "name" to shrine.name,
                        "shrine" to shrineService.describeShrine(shrine)
                    )
                )
            }
            .onFailure {
                // Failures are told apart only by the exception message text. "INVALID_BLOCK" and
                // "NO_TILE_STATE" report an unsuitable block, and every other failure, including a
                // null message, is reported as an existing shrine.
                when (it.message) {
                    "INVALID_BLOCK", "NO_TILE_STATE" -> {
                        MessageUtil.send(
                            sender,
                            plugin.configManager.pluginConfig.messages.prefix,
                            plugin.configManager.pluginConfig.messages.invalidShrineBlock,
                            shrineService.invalidBlockPlaceholders()
                        )
                    }

                    else -> MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.shrineAlreadyExists)
                }
            }
        return true
    }

    private fun handleRemove(sender: CommandSender): Boolean {
        val player = sender as? Player ?: run {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.playerOnly)
            return true
        }
        val target = shrineService.getTargetedBlock(player) ?: run {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.targetBlockRequired)
            return true
        }

        // Removal uses the targeted block. Any failure, whatever its cause, is reported as
        // shrine-not-found.
        shrineService.removeShrine(target)
            .onSuccess {
                MessageUtil.send(
                    sender,
                    plugin.configManager.pluginConfig.messages.prefix,
                    plugin.configManager.pluginConfig.messages.shrineRemoved,
                    mapOf("id" to it.id)
                )
            }
            .onFailure {
                MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.shrineNotFound)
            }
        return true
    }

    private fun handleList(sender: CommandSender): Boolean {
        val shrines = shrineService.listShrines()
        if (shrines.isEmpty()) {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.noShrines)
            return true
        }

        MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.shrineListHeader)
        // Each shrine's remaining cooldown in seconds is computed at listing time. Entries are
        // sent with an empty prefix, so they appear as plain lines under the prefixed header.
        shrines.forEach { shrine ->
            val remaining = shrineService.getCooldownRemainingSeconds(shrine)
            MessageUtil.send(
                sender,
                prefix = "",
                message = plugin.configManager.pluginConfig.messages.shrineListEntry,
                placeholders = mapOf(
                    "id" to shrine.id,
                    "name" to shrine.name,
                    "shrine" to shrineService.describeShrine(shrine),
                    "cooldown" to remaining.toString()
                )
            )
        }
        return true
    }

    private fun handleCheck(sender: CommandSender, args: Array<out String>): Boolean {
        // A missing player name shows the help lines instead of an error.
        if (args.size < 2) {
            sendHelp(sender)
            return true
        }

        val target = findOfflinePlayer(args[1]) ?: run {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.playerNotFound, mapOf("player" to args[1]))
            return true
        }

        // The placeholders come from the stored death data, with the booleans and counts turned
        // into text. The name shown is the data's last known name, not the typed argument.
        val data = revivalService.getDeathData(target)
        MessageUtil.send(
            sender,
            plugin.configManager.pluginConfig.messages.prefix,
            plugin.configManager.pluginConfig.messages.checkResult,
            mapOf(
                "player" to data.lastKnownName,
                "dead" to data.isDead.toString(),
                "death_count" to data.deathCount.toString(),
                "revival_count" to data.revivalCount.toString()
            )
        )
        return true
    }

    private fun handleForceRevive(sender: CommandSender, args: Array<out String>): Boolean {
        if (args.size < 2) {
            sendHelp(sender)
            return true
        }

        val target = findOfflinePlayer(args[1]) ?: run {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.playerNotFound, mapOf("player" to args[1]))
            return true
        }

        // From the console this is null, so getPreferredShrine gets no location to go by. The
        // shrine is then chosen entirely by that service.
        val player = sender as? Player
        val shrine = shrineService.getPreferredShrine(player?.location)
        if (shrine == null) {
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.noShrines)
            return true
        }

        // On success the revival is broadcast first, with the sender's name as the reviver, and
        // then confirmed to the sender. Any failure is reported as the soul being unavailable.
        revivalService.forceRevive(target, shrine)
            .onSuccess { result ->
                revivalService.sendRevivalBroadcast(result.playerName, sender.name, result.cost, result.costItemName, result.shrineName)
                MessageUtil.send(
                    sender,
                    plugin.configManager.pluginConfig.messages.prefix,
                    plugin.configManager.pluginConfig.messages.forceReviveComplete,
                    mapOf("player" to result.playerName, "shrine" to result.shrineName)
                )
            }
            .onFailure {
                MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, plugin.configManager.pluginConfig.messages.soulUnavailable)
            }
        return true
    }

    private fun sendHelp(sender: CommandSender) {
        plugin.configManager.pluginConfig.messages.helpLines.forEach { line ->
            MessageUtil.send(sender, plugin.configManager.pluginConfig.messages.prefix, line)
        }
    }

    /**
     * Resolves a typed name in two steps. An online player whose name matches exactly wins first;
     * otherwise the first known offline player whose name matches ignoring case is returned, and
     * null if none does.
     */
    private fun findOfflinePlayer(name: String): OfflinePlayer? {
        val exact = Bukkit.getPlayerExact(name)
        if (exact != null) {
            return exact
        }
        // This walks every offline player on each call. Players with no stored name never match,
        // because a null name compared with equals gives false.
        return Bukkit.getOfflinePlayers().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
