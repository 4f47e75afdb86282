/*
 * Builds an immutable snapshot of the plugin's settings from a Bukkit FileConfiguration and gives
 * every missing key a default. Numbers are clamped to usable floors or ranges. Names of materials,
 * particles, sounds and modes that fail to parse fall back to a fixed default, so a bad value does
 * not stop the load. The inventory size is settled first because every menu button slot is bounded
 * by it, and message texts are read separately through Messages.from.
 */
package me.aldato.hardcoreSoulShrines.config

import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.configuration.file.FileConfiguration

/**
 * Holds values only. All validation happens in from, so calling this constructor directly skips
 * the clamping and fallbacks.
 */
data class PluginConfig(
    val shrineBlockMaterial: Material,
    val guiTitle: String,
    val guiSize: Int,
    val menu: ShrineMenuConfig,
    val shrineDisplay: ShrineDisplayConfig,
    val shrineNaming: ShrineNamingConfig,
    val costItem: Material,
    val baseCost: Int,
    val costFormula: CostFormula,
    val exponentialMultiplier: Double,
    val restoreItemsOnRevival: Boolean,
    val resetDeathCountOnRevival: Boolean,
    val maxRevivalAttempts: Int,
    val shrineCooldownSeconds: Long,
    val revivalLocation: RevivalLocationConfig,
    val ghost: GhostConfig,
    val chat: ChatConfig,
    val revivalAnimation: RevivalAnimationConfig,
    val messages: Messages,
) {
    companion object {
        /**
         * Reads each key once with its default. A null from getString is turned into an empty
         * string, which matches no material or enum name, so those fields then take their
         * fallback.
         */
        fun from(config: FileConfiguration): PluginConfig {
            // Computed before the constructor call because the five menu slots are coerced into 0
            // until size minus one. For example, a gui-size of 27 turns the default next-page slot
            // 53 into 26.
            val shrineSize = normalizeInventorySize(config.getInt("shrine.gui-size", 54))
            // Lists and counts have floors too. Empty adjective or noun lists are replaced by
            // built-in word lists, base cost and max attempts are at least 1, and the cooldown
            // cannot go below 0.
            return PluginConfig(
                shrineBlockMaterial = Material.matchMaterial(config.getString("shrine.block-material", "BEACON") ?: "") ?: Material.BEACON,
                guiTitle = config.getString("shrine.gui-title", "&8Soul Shrine") ?: "",
                guiSize = shrineSize,
                menu = ShrineMenuConfig(
                    soulsButtonSlot = config.getInt("shrine.menu.souls-button-slot", 47).coerceIn(0, shrineSize - 1),
                    graveyardButtonSlot = config.getInt("shrine.menu.graveyard-button-slot", 49).coerceIn(0, shrineSize - 1),
                    previousPageSlot = config.getInt("shrine.menu.previous-page-slot", 45).coerceIn(0, shrineSize - 1),
                    nextPageSlot = config.getInt("shrine.menu.next-page-slot", 53).coerceIn(0, shrineSize - 1),
                    closeButtonSlot = config.getInt("shrine.menu.close-button-slot", 51).coerceIn(0, shrineSize - 1),
                ),
                shrineDisplay = ShrineDisplayConfig(
                    enabled = config.getBoolean("shrine.display.enabled", true),
                    offsetY = config.getDouble("shrine.display.offset-y", 1.65),
                    updateIntervalTicks = config.getLong("shrine.display.update-interval-ticks", 20L).coerceAtLeast(10L),
                    titleLine = config.getString("shrine.display.title-line", "&6Soul Shrine") ?: "",
                    nameLine = config.getString("shrine.display.name-line", "&f{name}") ?: "",
                    cooldownReadyLine = config.getString("shrine.display.cooldown-ready-line", "&aReady for revival") ?: "",
                    cooldownActiveLine = config.getString("shrine.display.cooldown-active-line", "&cCooldown: {cooldown}s") ?: "",
                ),
                shrineNaming = ShrineNamingConfig(
                    template = config.getString("shrine.naming.template", "Shrine of the {adjective} {noun}") ?: "",
                    adjectives = config.getStringList("shrine.naming.adjectives")
                        .ifEmpty { listOf("Silent", "Gleaming", "Luminous", "Verdant", "Ashen", "Hollow", "Silver", "Ember", "Radiant", "Velvet") },
                    nouns = config.getStringList("shrine.naming.nouns")
                        .ifEmpty { listOf("Lantern", "Bloom", "Crown", "Echo", "Hearth", "Veil", "Star", "Throne", "Dawn", "Sanctum") },
                ),
                costItem = Material.matchMaterial(config.getString("revival.cost-item", "DIAMOND") ?: "") ?: Material.DIAMOND,
                baseCost = config.getInt("revival.base-cost", 8).coerceAtLeast(1),
                costFormula = runCatching {
                    // Uppercasing lets the config use any letter case. valueOf throws on an
                    // unknown name, and runCatching turns that into LINEAR, so a typo quietly
                    // gives the linear formula.
                    CostFormula.valueOf((config.getString("revival.cost-formula", "LINEAR") ?: "").uppercase())
                }.getOrDefault(CostFormula.LINEAR),
                exponentialMultiplier = config.getDouble("revival.exponential-multiplier", 2.0).coerceAtLeast(1.0),
                restoreItemsOnRevival = config.getBoolean("revival.restore-items-on-revival", true),
                resetDeathCountOnRevival = config.getBoolean("revival.reset-death-count-on-revival", false),
                maxRevivalAttempts = config.getInt("revival.max-revival-attempts", 5).coerceAtLeast(1),
                shrineCooldownSeconds = config.getLong("revival.shrine-cooldown-seconds", 60L).coerceAtLeast(0L),
                revivalLocation = RevivalLocationConfig(
                    mode = runCatching {
                        // Same pattern as the cost formula: a missing or unrecognised mode yields
                        // SHRINE, and the obscured radius below is floored at 0.
                        RevivalLocationMode.valueOf((config.getString("revival.destination.mode", "SHRINE") ?: "").uppercase())
                    }.getOrDefault(RevivalLocationMode.SHRINE),
                    obscuredRadius = config.getInt("revival.destination.obscured-radius", 10).coerceAtLeast(0),
                ),
                ghost = GhostConfig(
                    anchorMode = runCatching {
                        // An unrecognised anchor mode falls back to WORLD_SPAWN. The flight radius
                        // and check interval below are floored at 1 and 5 respectively.
                        GhostAnchorMode.valueOf((config.getString("ghost.anchor-mode", "WORLD_SPAWN") ?: "").uppercase())
                    }.getOrDefault(GhostAnchorMode.WORLD_SPAWN),
                    flightRadius = config.getInt("ghost.flight-radius", 24).coerceAtLeast(1),
                    checkIntervalTicks = config.getLong("ghost.check-interval-ticks", 20L).coerceAtLeast(5L),
                ),
                chat = ChatConfig(
                    allowDeadPlayersToChat = config.getBoolean("chat.allow-dead-players-to-chat", true),
                ),
                revivalAnimation = RevivalAnimationConfig(
                    enabled = config.getBoolean("revival.animation.enabled", true),
                    durationSeconds = config.getInt("revival.animation.duration-seconds", 5).coerceAtLeast(1),
                    startHeight = config.getDouble("revival.animation.start-height", 5.0).coerceAtLeast(1.0),
                    particle = runCatching {
                        // The name must equal the constant's name after uppercasing, so "enchant"
                        // becomes ENCHANT. Anything else also gives ENCHANT.
                        Particle.valueOf((config.getString("revival.animation.particle", "ENCHANT") ?: "").uppercase())
                    }.getOrDefault(Particle.ENCHANT),
                    particleCount = config.getInt("revival.animation.particle-count", 18).coerceAtLeast(1),
                    sound = runCatching {
                        // Uses the same uppercase-then-valueOf step and falls back to
                        // BLOCK_BEACON_POWER_SELECT on any failure caught by runCatching.
                        Sound.valueOf((config.getString("revival.animation.sound", "BLOCK_BEACON_POWER_SELECT") ?: "").uppercase())
                    }.getOrDefault(Sound.BLOCK_BEACON_POWER_SELECT),
                    soundIntervalTicks = config.getLong("revival.animation.sound-interval-ticks", 10L).coerceAtLeast(1L),
                ),
                messages = Messages.from(config),
            )
        }

        // Clamps to 9..54 and rounds up to a whole number of inventory rows.
        private fun normalizeInventorySize(value: Int): Int {
            // Values below 9 become 9 and values above 54 become 54 before rounding, so the result
            // is always one of 9, 18, 27, 36, 45 or 54.
            val clamped = value.coerceIn(9, 54)
            // Adding 9 before integer division rounds up. For example, 20 gives (29 / 9) * 9 = 27,
            // while 27 is already a multiple of 9 and is returned unchanged.
            return if (clamped % 9 == 0) clamped else ((clamped + 9) / 9) * 9
        }
    }
}
