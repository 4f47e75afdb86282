/*
 * Keeps an in-memory map of shrines keyed by id, loaded from and saved through ConfigManager, and
 * links each shrine to its block by writing the id into the tile entity's persistent data.
 * Creating or removing a shrine updates the map, the block marker and the floating TextDisplay,
 * then saves. A repeating scheduler task refreshes every display while displays are enabled and at
 * least one shrine exists, and restartDisplayUpdater is called after changes so the task matches
 * the current state. Cooldowns are worked out from each shrine's lastRevivalAt, which markRevival
 * sets, and are shown in the display text.
 */
package me.aldato.hardcoreSoulShrines.service

import java.util.UUID

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.config.ConfigManager
import me.aldato.hardcoreSoulShrines.model.ShrineData
import me.aldato.hardcoreSoulShrines.util.MessageUtil
import me.aldato.hardcoreSoulShrines.util.ShrineNameGenerator

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.block.Block
import org.bukkit.block.TileState
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.persistence.PersistentDataType
import org.bukkit.scheduler.BukkitTask

class ShrineService(
    private val plugin: HardcoreSoulShrines,
    private val configManager: ConfigManager,
) {

    /**
     * Tags the shrine block's tile state with its shrine id, while shrineDisplayKey tags the
     * TextDisplay entity with the same id so findDisplayEntity can recognise it.
     */
    private val shrineIdKey = NamespacedKey(plugin, "shrine-id")
    private val shrineDisplayKey = NamespacedKey(plugin, "shrine-display")
    /**
     * Display lines from the config are parsed with ampersand colour codes.
     */
    private val componentSerializer = LegacyComponentSerializer.legacyAmpersand()
    /**
     * The map is changed in place by reload, create and remove rather than being replaced.
     */
    private val shrines = configManager.loadShrines()
    /**
     * Null whenever no refresh timer is scheduled.
     */
    private var displayTask: BukkitTask? = null

    /**
     * Stops the timer but does not restart it, so displays stay static until restartDisplayUpdater
     * runs, for example from restoreShrineMarkers.
     */
    fun reload() {
        stopDisplayUpdater()
        shrines.clear()
        shrines.putAll(configManager.loadShrines())
    }

    fun shutdown() {
        stopDisplayUpdater()
    }

    fun save() {
        configManager.saveShrines(shrines.values)
    }

    /**
     * Checks run in order and the first failing one wins, with the exception message carrying a
     * code: INVALID_BLOCK, NO_TILE_STATE, ALREADY_EXISTS.
     */
    fun createShrine(block: Block, creatorName: String, requestedName: String?): Result<ShrineData> {
        if (block.type != configManager.pluginConfig.shrineBlockMaterial) {
            return Result.failure(IllegalArgumentException("INVALID_BLOCK"))
        }

        val state = block.state as? TileState
            ?: return Result.failure(IllegalArgumentException("NO_TILE_STATE"))

        if (getShrineAt(block) != null) {
            return Result.failure(IllegalArgumentException("ALREADY_EXISTS"))
        }

        // The id is the first eight characters of a random UUID, i.e. its first hex group.
        val shrine = ShrineData(
            id = UUID.randomUUID().toString().take(8),
            worldName = block.world.name,
            x = block.x,
            y = block.y,
            z = block.z,
            name = resolveShrineName(requestedName),
            createdBy = creatorName,
            createdAt = System.currentTimeMillis(),
        )

        shrines[shrine.id] = shrine
        state.persistentDataContainer.set(shrineIdKey, PersistentDataType.STRING, shrine.id)
        // Writes the changed persistent data back to the block (force, no physics); without it the
        // tag would not be stored on the block.
        state.update(true, false)
        if (configManager.pluginConfig.shrineDisplay.enabled) {
            ensureDisplayEntity(shrine)
            // Restarting here starts the timer when this is the first shrine.
            restartDisplayUpdater()
        }
        save()
        return Result.success(shrine)
    }

    /**
     * Reports a missing shrine as a NOT_FOUND failure, whereas removeShrineIfPresent returns null.
     */
    fun removeShrine(block: Block): Result<ShrineData> {
        val shrine = getShrineAt(block)
            ?: return Result.failure(IllegalArgumentException("NOT_FOUND"))

        return Result.success(removeShrineInternal(block, shrine))
    }

    fun removeShrineIfPresent(block: Block): ShrineData? {
        val shrine = getShrineAt(block) ?: return null
        return removeShrineInternal(block, shrine)
    }

    private fun removeShrineInternal(block: Block, shrine: ShrineData): ShrineData {
        // If the block is no longer a tile state, its tag cannot be cleared, but the shrine is
        // still dropped from the map and its display removed.
        val state = block.state as? TileState
        state?.persistentDataContainer?.remove(shrineIdKey)
        state?.update(true, false)

        removeDisplayEntity(shrine)

        shrines.remove(shrine.id)
        // Once the last shrine is removed this leaves the timer stopped.
        restartDisplayUpdater()
        save()
        return shrine
    }

    fun listShrines(): List<ShrineData> {
        // Orders by world name, then x, y, z; getPreferredShrine uses the first entry as a
        // fallback.
        return shrines.values.sortedWith(compareBy({ it.worldName }, { it.x }, { it.y }, { it.z }))
    }

    fun findShrineById(id: String): ShrineData? {
        return shrines[id]
    }

    /**
     * Prefers the id tag on the block; only untagged blocks fall back to a coordinate scan. A tag
     * whose id is not in the map yields null without scanning.
     */
    fun getShrineAt(block: Block): ShrineData? {
        val state = block.state as? TileState
        val id = state?.persistentDataContainer?.get(shrineIdKey, PersistentDataType.STRING)
        return if (id != null) {
            shrines[id]
        } else {
            shrines.values.firstOrNull { shrine ->
                shrine.worldName == block.world.name &&
                    shrine.x == block.x &&
                    shrine.y == block.y &&
                    shrine.z == block.z
            }
        }
    }

    fun getTargetedBlock(player: Player): Block? {
        return player.getTargetBlockExact(5)
    }

    /**
     * Re-applies block tags, fills in blank names and either spawns or removes displays to match
     * the display setting, saving only when shrine data changed.
     */
    fun restoreShrineMarkers() {
        var changed = false
        shrines.values.forEach { shrine ->
            if (shrine.name.isBlank()) {
                shrine.name = resolveShrineName(null)
                changed = true
            }

            val blockLocation = shrine.toLocation(plugin.server) ?: return@forEach
            // The shrine location is offset from the block; step back to the block itself
            val block = blockLocation.clone().subtract(0.5, 1.0, 0.5).block
            // Shrines whose block is no longer a tile state are skipped and left untagged.
            val state = block.state as? TileState ?: return@forEach
            state.persistentDataContainer.set(shrineIdKey, PersistentDataType.STRING, shrine.id)
            state.update(true, false)

            if (configManager.pluginConfig.shrineDisplay.enabled) {
                if (ensureDisplayEntity(shrine)) {
                    changed = true
                }
            } else {
                if (removeDisplayEntity(shrine)) {
                    changed = true
                }
            }
        }
        // Started once after the whole loop instead of per shrine.
        restartDisplayUpdater()

        if (changed) {
            save()
        }
    }

    /**
     * Rounds up, so one millisecond left reports 1. With a 300 second cooldown and a revival
     * 10,000 ms ago, remaining is 290,000 and (290,000 + 999) / 1000 = 290. A cooldown of zero or
     * less turns the check off.
     */
    fun getCooldownRemainingSeconds(shrine: ShrineData): Long {
        val cooldownMs = configManager.pluginConfig.shrineCooldownSeconds * 1000L
        if (cooldownMs <= 0L) {
            return 0L
        }
        val remaining = shrine.lastRevivalAt + cooldownMs - System.currentTimeMillis()
        return if (remaining <= 0L) 0L else (remaining + 999L) / 1000L
    }

    fun isOnCooldown(shrine: ShrineData): Boolean {
        return getCooldownRemainingSeconds(shrine) > 0L
    }

    /**
     * Unknown ids are ignored silently.
     */
    fun markRevival(shrineId: String) {
        val shrine = shrines[shrineId] ?: return
        shrine.lastRevivalAt = System.currentTimeMillis()
        updateDisplayEntity(shrine)
        save()
    }

    /**
     * With no location it returns the first shrine in sorted order. Otherwise it picks the nearest
     * shrine in the same world by squared distance, falling back to the sorted first when no
     * shrine resolves in that world.
     */
    fun getPreferredShrine(location: Location?): ShrineData? {
        if (shrines.isEmpty()) return null
        if (location == null) {
            return listShrines().firstOrNull()
        }

        return shrines.values.mapNotNull { shrine ->
            val shrineLocation = shrine.toLocation(plugin.server) ?: return@mapNotNull null
            if (shrineLocation.world?.name != location.world?.name) return@mapNotNull null
            shrine to shrineLocation.distanceSquared(location)
        }.minByOrNull { it.second }?.first ?: listShrines().firstOrNull()
    }

    fun describeShrine(shrine: ShrineData): String {
        return shrine.name
    }

    /**
     * Supplies the configured block material for the invalid-block message.
     */
    fun invalidBlockPlaceholders(): Map<String, String> {
        return mapOf("block" to configManager.pluginConfig.shrineBlockMaterial.name)
    }

    /**
     * A custom name is used when normalizeCustomName accepts it, otherwise one is generated from
     * the naming settings.
     */
    private fun resolveShrineName(requestedName: String?): String {
        return ShrineNameGenerator.normalizeCustomName(requestedName) ?: ShrineNameGenerator.generate(
            configManager.pluginConfig.shrineNaming,
        )
    }

    /**
     * Always cancels first, so at most one timer exists; the interval in ticks serves as both
     * initial delay and period.
     */
    private fun restartDisplayUpdater() {
        stopDisplayUpdater()
        if (!configManager.pluginConfig.shrineDisplay.enabled || shrines.isEmpty()) {
            return
        }

        val interval = configManager.pluginConfig.shrineDisplay.updateIntervalTicks
        displayTask = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            updateAllDisplays()
        }, interval, interval)
    }

    private fun stopDisplayUpdater() {
        displayTask?.cancel()
        displayTask = null
    }

    private fun updateAllDisplays() {
        shrines.values.forEach { shrine ->
            updateDisplayEntity(shrine)
        }
    }

    /**
     * Only refreshes an existing entity and never spawns one, which is left to
     * ensureDisplayEntity. When displays are disabled it removes the entity instead.
     */
    private fun updateDisplayEntity(shrine: ShrineData) {
        if (!configManager.pluginConfig.shrineDisplay.enabled) {
            removeDisplayEntity(shrine)
            return
        }

        val entity = findDisplayEntity(shrine) ?: return
        val location = shrine.toDisplayLocation(plugin.server, configManager.pluginConfig.shrineDisplay.offsetY) ?: return
        entity.teleport(location)
        entity.text(componentSerializer.deserialize(buildDisplayText(shrine)))
    }

    /**
     * Returns true only when a new entity was spawned, since that changes displayEntityUuid and
     * the data needs saving. An existing entity is refreshed and false is returned.
     */
    private fun ensureDisplayEntity(shrine: ShrineData): Boolean {
        if (!configManager.pluginConfig.shrineDisplay.enabled) {
            return false
        }

        findDisplayEntity(shrine)?.let {
            updateDisplayEntity(shrine)
            return false
        }

        val location = shrine.toDisplayLocation(plugin.server, configManager.pluginConfig.shrineDisplay.offsetY) ?: return false
        val world = location.world ?: return false
        val display = world.spawn(location, TextDisplay::class.java)
        // CENTER billboarding turns the text to face each viewer.
        display.billboard = Display.Billboard.CENTER
        display.persistentDataContainer.set(shrineDisplayKey, PersistentDataType.STRING, shrine.id)
        display.text(componentSerializer.deserialize(buildDisplayText(shrine)))
        shrine.displayEntityUuid = display.uniqueId.toString()
        return true
    }

    /**
     * Tries the stored UUID first; a malformed string becomes null instead of throwing. Otherwise
     * it searches a 1.5 by 3.5 by 1.5 box around the shrine location for a TextDisplay tagged with
     * this id, and stores that entity's UUID for later lookups.
     */
    private fun findDisplayEntity(shrine: ShrineData): TextDisplay? {
        val world = plugin.server.getWorld(shrine.worldName) ?: return null
        val storedUuid = shrine.displayEntityUuid
        if (storedUuid != null) {
            val uuid = runCatching { UUID.fromString(storedUuid) }.getOrNull()
            val byUuid = uuid?.let { world.getEntity(it) } as? TextDisplay
            if (byUuid != null && byUuid.isValid) {
                return byUuid
            }
        }

        val center = shrine.toLocation(plugin.server) ?: return null
        val nearby = world.getNearbyEntities(center, 1.5, 3.5, 1.5)
            .filterIsInstance<TextDisplay>()
            .firstOrNull { it.persistentDataContainer.get(shrineDisplayKey, PersistentDataType.STRING) == shrine.id }
        if (nearby != null) {
            shrine.displayEntityUuid = nearby.uniqueId.toString()
        }
        return nearby
    }

    /**
     * True when an entity was removed or a stored UUID was cleared, which tells callers the shrine
     * data changed.
     */
    private fun removeDisplayEntity(shrine: ShrineData): Boolean {
        val entity = findDisplayEntity(shrine)
        entity?.remove()
        val hadStoredUuid = shrine.displayEntityUuid != null
        shrine.displayEntityUuid = null
        return entity != null || hadStoredUuid
    }

    private fun buildDisplayText(shrine: ShrineData): String {
        val remaining = getCooldownRemainingSeconds(shrine)
        val placeholders = mapOf(
            "id" to shrine.id,
            "name" to shrine.name,
            "cooldown" to remaining.toString(),
            "shrine" to describeShrine(shrine),
        )
        // Picks the ready line when the cooldown is zero and the active line otherwise.
        val cooldownLine = if (remaining <= 0L) {
            MessageUtil.applyPlaceholders(configManager.pluginConfig.shrineDisplay.cooldownReadyLine, placeholders)
        } else {
            MessageUtil.applyPlaceholders(configManager.pluginConfig.shrineDisplay.cooldownActiveLine, placeholders)
        }

        // Blank lines are dropped, so a config line left empty removes that row instead of leaving
        // a gap. For example, an empty nameLine gives a two-line display.
        return listOf(
            MessageUtil.applyPlaceholders(configManager.pluginConfig.shrineDisplay.titleLine, placeholders),
            MessageUtil.applyPlaceholders(configManager.pluginConfig.shrineDisplay.nameLine, placeholders),
            cooldownLine,
        )
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }
}
