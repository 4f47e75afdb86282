/*
 * Turns the "messages" section of a Bukkit FileConfiguration into one immutable snapshot of every
 * player-facing text. The factory in the companion object reads each key once, and falls back to a
 * built-in English default when the key is absent, so a sparse or empty config still yields a
 * complete object. Strings are kept exactly as read: "&" colour codes and {placeholder} tokens
 * such as {player}, {cost} or {shrine} are not translated or filled in here. Reading the config
 * again means building a new instance with from.
 */
package me.aldato.hardcoreSoulShrines.config

import org.bukkit.configuration.file.FileConfiguration

/**
 * Holds one String per message plus the help lines, all read-only, so a built instance never
 * changes. Being a data class, two instances built from identical config values compare equal, and
 * copy can derive a variant with a few texts swapped. The prefix is a separate field and is not
 * prepended to any other message here. Templates such as shrineListEntry still contain raw tokens
 * like {id}, {name} and {cooldown} that must be substituted before sending.
 */
data class Messages(
    val prefix: String,
    val noPermission: String,
    val playerOnly: String,
    val targetBlockRequired: String,
    val invalidShrineBlock: String,
    val shrineAlreadyExists: String,
    val shrineCreated: String,
    val shrineRemoved: String,
    val shrineNotFound: String,
    val shrineListHeader: String,
    val shrineListEntry: String,
    val noShrines: String,
    val reloadComplete: String,
    val playerNotFound: String,
    val checkResult: String,
    val soulMenuEmpty: String,
    val graveyardEmpty: String,
    val deadCannotUseShrines: String,
    val deadChatBlocked: String,
    val ghostBoundaryReached: String,
    val shrineCooldown: String,
    val notEnoughItems: String,
    val soulUnavailable: String,
    val revivalPurchased: String,
    val revivalPending: String,
    val revivalCompleted: String,
    val revivalBroadcast: String,
    val forceReviveComplete: String,
    val deathMarked: String,
    val deadRespawnNotice: String,
    val soulsMenuButton: String,
    val graveyardMenuButton: String,
    val previousPageButton: String,
    val nextPageButton: String,
    val closeMenuButton: String,
    val graveyardSoulEntry: String,
    val helpLines: List<String>,
) {
    /**
     * Keeps construction in one place, so callers never pass the long positional argument list
     * themselves and the key names and defaults stay together.
     */
    companion object {
        /**
         * Builds the snapshot by reading every value from the given config in one pass, each under
         * "messages." plus the kebab-case form of the property name, for example noPermission from
         * "messages.no-permission". Nothing is cached or validated: a malformed template is
         * returned as written, and calling this again after the config changes gives a fresh
         * object while older instances keep the old texts.
         */
        fun from(config: FileConfiguration): Messages {
            // Each getString call passes its default as the second argument, so a missing key
            // yields that default rather than null. The trailing orEmpty turns the nullable
            // String? result into a non-null String, mapping any null that still comes through to
            // an empty string. An explicitly empty value in the file is returned as an empty
            // string, not replaced by the default. For example, a config lacking
            // "messages.shrine-removed" gives "&aShrine {id} removed.".
            return Messages(
                prefix = config.getString("messages.prefix", "&6[HardcoreSoulShrines] &r").orEmpty(),
                noPermission = config.getString("messages.no-permission", "&cYou do not have permission to do that.").orEmpty(),
                playerOnly = config.getString("messages.player-only", "&cOnly players can use this command.").orEmpty(),
                targetBlockRequired = config.getString(
                    "messages.target-block-required",
                    "&cLook at a shrine block within 5 blocks.",
                ).orEmpty(),
                invalidShrineBlock = config.getString(
                    "messages.invalid-shrine-block",
                    "&cThat block is not a valid shrine block. Expected {block}.",
                ).orEmpty(),
                shrineAlreadyExists = config.getString(
                    "messages.shrine-already-exists",
                    "&cThat block is already registered as a shrine.",
                ).orEmpty(),
                shrineCreated = config.getString(
                    "messages.shrine-created",
                    "&aShrine {id} named {name} created at {shrine}.",
                ).orEmpty(),
                shrineRemoved = config.getString(
                    "messages.shrine-removed",
                    "&aShrine {id} removed.",
                ).orEmpty(),
                shrineNotFound = config.getString(
                    "messages.shrine-not-found",
                    "&cThat block is not a registered shrine.",
                ).orEmpty(),
                shrineListHeader = config.getString(
                    "messages.shrine-list-header",
                    "&eRegistered shrines:",
                ).orEmpty(),
                shrineListEntry = config.getString(
                    "messages.shrine-list-entry",
                    "&7- &f{id}&7 | &f{name}&7 | Cooldown: &f{cooldown}s",
                ).orEmpty(),
                noShrines = config.getString(
                    "messages.no-shrines",
                    "&cNo shrines have been created yet.",
                ).orEmpty(),
                reloadComplete = config.getString(
                    "messages.reload-complete",
                    "&aHardcoreSoulShrines configuration reloaded.",
                ).orEmpty(),
                playerNotFound = config.getString(
                    "messages.player-not-found",
                    "&cCould not find a player named {player}.",
                ).orEmpty(),
                checkResult = config.getString(
                    "messages.check-result",
                    "&e{player}&7 -> Dead: &f{dead}&7, Deaths: &f{death_count}&7, Revivals: &f{revival_count}",
                ).orEmpty(),
                soulMenuEmpty = config.getString(
                    "messages.soul-menu-empty",
                    "&7No dead souls are currently available.",
                ).orEmpty(),
                graveyardEmpty = config.getString(
                    "messages.graveyard-empty",
                    "&7No souls rest in this graveyard yet.",
                ).orEmpty(),
                deadCannotUseShrines = config.getString(
                    "messages.dead-cannot-use-shrines",
                    "&cDead players cannot interact with shrines.",
                ).orEmpty(),
                deadChatBlocked = config.getString(
                    "messages.dead-chat-blocked",
                    "&cDead players cannot use chat right now.",
                ).orEmpty(),
                ghostBoundaryReached = config.getString(
                    "messages.ghost-boundary-reached",
                    "&cYour spirit cannot wander that far from {anchor}.",
                ).orEmpty(),
                shrineCooldown = config.getString(
                    "messages.shrine-cooldown",
                    "&cThis shrine is on cooldown for another {remaining} seconds.",
                ).orEmpty(),
                notEnoughItems = config.getString(
                    "messages.not-enough-items",
                    "&cYou need {cost} {item} to revive this soul.",
                ).orEmpty(),
                soulUnavailable = config.getString(
                    "messages.soul-unavailable",
                    "&cThat soul is no longer available for revival.",
                ).orEmpty(),
                revivalPurchased = config.getString(
                    "messages.revival-purchased",
                    "&aYou purchased the soul of {player} for {cost} {item}.",
                ).orEmpty(),
                revivalPending = config.getString(
                    "messages.revival-pending",
                    "&e{player} will be revived when they join.",
                ).orEmpty(),
                revivalCompleted = config.getString(
                    "messages.revival-completed",
                    "&aYou were revived at {location}.",
                ).orEmpty(),
                revivalBroadcast = config.getString(
                    "messages.revival-broadcast",
                    "&6{player} has been revived by {buyer} at {shrine} for {cost} {item}.",
                ).orEmpty(),
                forceReviveComplete = config.getString(
                    "messages.force-revive-complete",
                    "&aForced revival prepared for {player} at {shrine}.",
                ).orEmpty(),
                deathMarked = config.getString(
                    "messages.death-marked",
                    "&cYour soul is trapped. An alive player must revive you at a shrine.",
                ).orEmpty(),
                deadRespawnNotice = config.getString(
                    "messages.dead-respawn-notice",
                    "&7You are dead and remain in spectator mode until revived.",
                ).orEmpty(),
                soulsMenuButton = config.getString(
                    "messages.souls-menu-button",
                    "&aReviveable Souls",
                ).orEmpty(),
                graveyardMenuButton = config.getString(
                    "messages.graveyard-menu-button",
                    "&7Graveyard",
                ).orEmpty(),
                previousPageButton = config.getString(
                    "messages.previous-page-button",
                    "&ePrevious Page",
                ).orEmpty(),
                nextPageButton = config.getString(
                    "messages.next-page-button",
                    "&eNext Page",
                ).orEmpty(),
                closeMenuButton = config.getString(
                    "messages.close-menu-button",
                    "&cClose",
                ).orEmpty(),
                graveyardSoulEntry = config.getString(
                    "messages.graveyard-soul-entry",
                    "&7This soul can no longer be revived.",
                ).orEmpty(),
                helpLines = config.getStringList("messages.help-lines").ifEmpty {
                    // getStringList gives an empty list when the key is missing or holds no
                    // entries, and ifEmpty swaps in these six default lines only in that case. A
                    // configured list with even one line replaces all six, so nothing is merged. A
                    // list left empty on purpose still ends up showing the defaults, so help
                    // output can never be blank.
                    listOf(
                        "&e/shrine create [name...] &7- Register the targeted shrine block.",
                        "&e/shrine remove &7- Remove the targeted shrine block.",
                        "&e/shrine list &7- List all shrines.",
                        "&e/shrine check <player> &7- Show death data for a player.",
                        "&e/shrine force-revive <player> &7- Revive a player without a cost.",
                        "&e/shrine reload &7- Reload the configuration.",
                    )
                },
            )
        }
    }
}
