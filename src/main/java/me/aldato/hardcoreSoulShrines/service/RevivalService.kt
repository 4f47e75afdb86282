/*
 * Tracks each player's hardcore death record in a map that ConfigManager loads and saves, and
 * drives the whole path from death to revival. On death the player's inventory is captured and the
 * player is marked dead. Dead players are put into spectator mode, and a repeating task pulls them
 * back to an anchor when they stray. A living player buys a soul through a paged shrine menu,
 * which marks the record as pending revival; completion then runs a tick later for an online
 * target, either at once or after a descent animation whose per-player state sits in
 * activeAnimations. Most state changes are followed by save() and by mirroring the death count and
 * dead flag into the player's persistent data container.
 */
package me.aldato.hardcoreSoulShrines.service

import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

import me.aldato.hardcoreSoulShrines.HardcoreSoulShrines
import me.aldato.hardcoreSoulShrines.config.ConfigManager
import me.aldato.hardcoreSoulShrines.config.CostFormula
import me.aldato.hardcoreSoulShrines.config.GhostAnchorMode
import me.aldato.hardcoreSoulShrines.config.RevivalLocationMode
import me.aldato.hardcoreSoulShrines.model.PlayerDeathData
import me.aldato.hardcoreSoulShrines.model.ShrineData
import me.aldato.hardcoreSoulShrines.model.SoulData
import me.aldato.hardcoreSoulShrines.util.ItemUtil
import me.aldato.hardcoreSoulShrines.util.MessageUtil
import me.aldato.hardcoreSoulShrines.util.ShrineMenuHolder
import me.aldato.hardcoreSoulShrines.util.ShrineMenuView

import org.bukkit.Bukkit
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.OfflinePlayer
import org.bukkit.entity.Player
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.persistence.PersistentDataType
import org.bukkit.scheduler.BukkitTask

/**
 * Owns the in-memory death records and the transient per-player state (animations, warning
 * throttle, ghost timer); the scheduler tasks it creates with runTask and runTaskTimer run
 * synchronously on the server thread.
 */
class RevivalService(
    private val plugin: HardcoreSoulShrines,
    private val configManager: ConfigManager,
    private val shrineService: ShrineService
) {
    /**
     * Keys under the plugin's namespace: the first two are written to the player's persistent data
     * container by syncPlayerPdc, and the last two tag menu item stacks so click handling can read
     * them back through getSoulUuid and getMenuAction.
     */
    private val deathCountKey = NamespacedKey(plugin, "death-count")
    private val deadStateKey = NamespacedKey(plugin, "is-dead")
    private val soulOwnerKey = NamespacedKey(plugin, "soul-owner")
    private val menuActionKey = NamespacedKey(plugin, "menu-action")

    /**
     * Loaded once at construction and refilled in place by reload, so the same map instance lives
     * for the whole service; save writes every value back.
     */
    private val playerData: MutableMap<UUID, PlayerDeathData> = configManager.loadPlayerDeathData()
    /**
     * Only players in the middle of a descent have an entry; its presence is also what makes
     * scheduleRevivalCompletion skip scheduling a second completion.
     */
    private val activeAnimations = mutableMapOf<UUID, RevivalAnimationState>()
    /**
     * Last time, in epoch milliseconds, a boundary warning went to each ghost; read by
     * maybeSendGhostBoundaryMessage to throttle warnings, and cleared on quit.
     */
    private val ghostWarnings = mutableMapOf<UUID, Long>()
    /**
     * Null whenever the ghost check is stopped.
     */
    private var ghostRestrictionTask: BukkitTask? = null

    /**
     * Animations are cancelled with restoreState true before the data is replaced, so the gravity
     * and invulnerability saved at animation start go back to the players. The ghost task is
     * stopped here, and only syncOnlinePlayers starts it again.
     */
    fun reload() {
        cancelAllAnimations(restoreState = true)
        stopGhostRestrictionTask()
        playerData.clear()
        playerData.putAll(configManager.loadPlayerDeathData())
    }

    /**
     * Does not persist anything itself; writing the records is left to a separate save() call.
     */
    fun shutdown() {
        cancelAllAnimations(restoreState = true)
        stopGhostRestrictionTask()
    }

    fun save() {
        configManager.savePlayerDeathData(playerData.values)
    }

    /**
     * Restarts the ghost task, then brings each online player in line with their stored record:
     * ghosts without a pending revival are put back into spectator at their anchor, and pending
     * revivals are scheduled. A single save at the end covers any records getOrCreateData created.
     */
    fun syncOnlinePlayers() {
        startGhostRestrictionTask()
        plugin.server.onlinePlayers.forEach { player ->
            val data = getOrCreateData(player.uniqueId, player.name)
            syncPlayerPdc(player, data)
            if (data.isDead && !data.hasPendingRevival) {
                configureDeadPlayerState(player, data)
            }
            if (data.hasPendingRevival) {
                scheduleRevivalCompletion(player)
            }
        }
        save()
    }

    /**
     * Any running descent is cancelled first, so its saved gravity and invulnerability are
     * restored before the new death is recorded. Dying also clears a pending revival left from an
     * earlier purchase.
     */
    fun handlePlayerDeath(player: Player, event: PlayerDeathEvent) {
        cancelAnimation(player.uniqueId, restoreState = true)

        val data = getOrCreateData(player.uniqueId, player.name)
        data.lastKnownName = player.name
        data.deathCount += 1
        data.isDead = true
        data.hasPendingRevival = false
        data.pendingShrineId = null
        data.lastDeathAt = System.currentTimeMillis()
        data.lastDeathLocation = player.location.clone()
        // The snapshot is cloned so later changes to the live inventory do not alter the stored
        // copy; an empty offhand is stored as null rather than as an AIR stack.
        data.storedInventoryContents = ItemUtil.cloneContents(player.inventory.storageContents)
        data.storedArmorContents = ItemUtil.cloneContents(player.inventory.armorContents)
        val offHand = player.inventory.itemInOffHand
        data.storedOffHand = offHand.takeIf { it.type != Material.AIR }?.clone()

        // Drops and experience are cleared only when items come back on revival, so they are not
        // both dropped on the ground and restored later; otherwise the normal drops stay and the
        // snapshot is taken anyway.
        if (configManager.pluginConfig.restoreItemsOnRevival) {
            event.drops.clear()
            event.droppedExp = 0
        }

        syncPlayerPdc(player, data)
        save()
        MessageUtil.send(
            player,
            configManager.pluginConfig.messages.prefix,
            configManager.pluginConfig.messages.deathMarked
        )
    }

    /**
     * A pending revival takes precedence over ghost handling. Ghost setup is deferred one tick
     * with runTask, so the gamemode change and teleport happen after the server has placed the
     * respawned player.
     */
    fun handlePlayerRespawn(player: Player) {
        val data = getOrCreateData(player.uniqueId, player.name)
        syncPlayerPdc(player, data)

        if (data.hasPendingRevival) {
            scheduleRevivalCompletion(player)
            return
        }

        if (data.isDead) {
            plugin.server.scheduler.runTask(plugin, Runnable {
                configureDeadPlayerState(player, data)
            })
        }
    }

    /**
     * Same branching as respawn; the trailing save covers a record that may have just been
     * created, but it is skipped when a pending revival returns early.
     */
    fun handlePlayerJoin(player: Player) {
        val data = getOrCreateData(player.uniqueId, player.name)
        data.lastKnownName = player.name
        syncPlayerPdc(player, data)

        if (data.hasPendingRevival) {
            scheduleRevivalCompletion(player)
            return
        }

        if (data.isDead) {
            plugin.server.scheduler.runTask(plugin, Runnable {
                configureDeadPlayerState(player, data)
            })
        }

        save()
    }

    /**
     * The record itself is untouched, so a pending revival interrupted by quitting is scheduled
     * again by handlePlayerJoin; dropping the throttle entry lets a rejoining ghost get its first
     * warning at once.
     */
    fun handlePlayerQuit(player: Player) {
        cancelAnimation(player.uniqueId, restoreState = true)
        ghostWarnings.remove(player.uniqueId)
    }

    fun shouldBlockDeadPlayerChat(playerId: UUID): Boolean {
        return !configManager.pluginConfig.chat.allowDeadPlayersToChat && isPlayerDead(playerId)
    }

    /**
     * Players with no record count as alive; this lookup never creates a record.
     */
    fun isPlayerDead(playerId: UUID): Boolean {
        return playerData[playerId]?.isDead == true
    }

    /**
     * Unlike isPlayerDead, this creates and keeps a record for any player asked about, using
     * "Unknown" when the offline player has no name; nothing here saves it.
     */
    fun getDeathData(player: OfflinePlayer): PlayerDeathData {
        return getOrCreateData(player.uniqueId, player.name ?: "Unknown")
    }

    /**
     * Sorted by most deaths first, then by name case-insensitively. remainingAttempts is clamped
     * at zero, and cost is computed from the current death count, for example LINEAR with baseCost
     * 4 and 2 deaths gives 4 * 3 = 12.
     */
    fun getAvailableSouls(): List<SoulData> {
        val maxAttempts = configManager.pluginConfig.maxRevivalAttempts
        return playerData.values
            .filter { it.canAppearAsSoul(maxAttempts) }
            .sortedWith(compareByDescending<PlayerDeathData> { it.deathCount }.thenBy { it.lastKnownName.lowercase() })
            .map { data ->
                SoulData(
                    uuid = data.uuid,
                    playerName = data.lastKnownName,
                    deathCount = data.deathCount,
                    cost = calculateRevivalCost(data),
                    remainingAttempts = (maxAttempts - data.revivalCount).coerceAtLeast(0),
                    revivable = true
                )
            }
    }

    /**
     * Dead players whose revivalCount has reached the cap; cost is filled in for display only, and
     * revivable false makes buildSoulItem use grey text and a lore with no click hint.
     */
    fun getGraveyardSouls(): List<SoulData> {
        val maxAttempts = configManager.pluginConfig.maxRevivalAttempts
        return playerData.values
            .filter { it.isDead && it.revivalCount >= maxAttempts }
            .sortedWith(compareByDescending<PlayerDeathData> { it.deathCount }.thenBy { it.lastKnownName.lowercase() })
            .map { data ->
                SoulData(
                    uuid = data.uuid,
                    playerName = data.lastKnownName,
                    deathCount = data.deathCount,
                    cost = calculateRevivalCost(data),
                    remainingAttempts = 0,
                    revivable = false
                )
            }
    }

    /**
     * Returns null for an unknown player instead of the cost for zero deaths.
     */
    fun getRevivalCost(playerId: UUID): Int? {
        val data = playerData[playerId] ?: return null
        return calculateRevivalCost(data)
    }

    /**
     * The holder is built first and gets its inventory back-reference after creation, because
     * Bukkit.createInventory needs the holder. Negative pages are clamped to 0 here, and
     * populateMenu clamps the upper bound. guiSize must be a chest size Bukkit accepts, a multiple
     * of 9.
     */
    fun createSoulInventory(shrine: ShrineData, page: Int = 0, view: ShrineMenuView = ShrineMenuView.SOULS): Inventory {
        val holder = ShrineMenuHolder(shrine.id, page.coerceAtLeast(0), view)
        val inventory = Bukkit.createInventory(
            holder,
            configManager.pluginConfig.guiSize,
            MessageUtil.colorize(configManager.pluginConfig.guiTitle)
        )
        holder.menuInventory = inventory
        populateMenu(inventory, shrine, holder.page, holder.view)
        return inventory
    }

    /**
     * Recognised purely by holder type, so any inventory owned by a ShrineMenuHolder counts,
     * whatever its title.
     */
    fun isSoulInventory(inventory: Inventory): Boolean {
        return inventory.holder is ShrineMenuHolder
    }

    fun getMenuHolder(inventory: Inventory): ShrineMenuHolder? {
        return inventory.holder as? ShrineMenuHolder
    }

    /**
     * Returns null for an item with no meta, no soul tag, or a tag that is not a valid UUID
     * string, rather than throwing.
     */
    fun getSoulUuid(item: ItemStack?): UUID? {
        val meta = item?.itemMeta ?: return null
        val stored = meta.persistentDataContainer.get(soulOwnerKey, PersistentDataType.STRING) ?: return null
        return runCatching { UUID.fromString(stored) }.getOrNull()
    }

    /**
     * The stored string must equal a MenuAction constant name exactly, which buildActionItem
     * guarantees by writing action.name; anything else yields null.
     */
    fun getMenuAction(item: ItemStack?): MenuAction? {
        val meta = item?.itemMeta ?: return null
        val action = meta.persistentDataContainer.get(menuActionKey, PersistentDataType.STRING) ?: return null
        return runCatching { MenuAction.valueOf(action) }.getOrNull()
    }

    /**
     * Checks run in order: buyer alive, shrine not on cooldown, soul record present and still
     * eligible, then payment. Failures come back as IllegalStateException with a code string as
     * the message for the caller to map. Payment is attempted last so nothing is taken when an
     * earlier check fails; with bypassCost nothing is removed but the computed cost is still
     * reported.
     */
    fun reviveSoul(buyer: Player, shrine: ShrineData, soulUuid: UUID, bypassCost: Boolean = false): Result<RevivalResult> {
        if (isPlayerDead(buyer.uniqueId)) {
            return Result.failure(IllegalStateException("BUYER_DEAD"))
        }
        if (shrineService.isOnCooldown(shrine)) {
            return Result.failure(IllegalStateException("SHRINE_COOLDOWN"))
        }

        val data = playerData[soulUuid] ?: return Result.failure(IllegalStateException("SOUL_UNAVAILABLE"))
        if (!data.canAppearAsSoul(configManager.pluginConfig.maxRevivalAttempts)) {
            return Result.failure(IllegalStateException("SOUL_UNAVAILABLE"))
        }

        val cost = calculateRevivalCost(data)
        val costItem = configManager.pluginConfig.costItem
        if (!bypassCost && !ItemUtil.removeMaterial(buyer.inventory, costItem, cost)) {
            return Result.failure(IllegalStateException("NOT_ENOUGH_ITEMS"))
        }

        // The record switches to alive-with-pending before the target is touched, so an offline
        // target finishes reviving on the next join. revivalCount counts toward maxRevivalAttempts
        // from this point on.
        data.revivalCount += 1
        data.isDead = false
        data.hasPendingRevival = true
        data.pendingShrineId = shrine.id

        // The shrine cooldown is marked and the data saved before completion, which may still be a
        // tick or a whole animation away.
        shrineService.markRevival(shrine.id)
        save()

        Bukkit.getPlayer(data.uuid)?.let { scheduleRevivalCompletion(it) }

        return Result.success(
            RevivalResult(
                playerName = data.lastKnownName,
                cost = cost,
                costItemName = costItem.name,
                shrineName = shrineService.describeShrine(shrine)
            )
        )
    }

    /**
     * Makes the same state change as reviveSoul but skips the buyer, cooldown and payment checks;
     * it still uses up one attempt, marks the shrine and reports a cost of 0.
     */
    fun forceRevive(target: OfflinePlayer, shrine: ShrineData): Result<RevivalResult> {
        val data = playerData[target.uniqueId] ?: return Result.failure(IllegalStateException("SOUL_UNAVAILABLE"))
        if (!data.canAppearAsSoul(configManager.pluginConfig.maxRevivalAttempts)) {
            return Result.failure(IllegalStateException("SOUL_UNAVAILABLE"))
        }

        data.revivalCount += 1
        data.isDead = false
        data.hasPendingRevival = true
        data.pendingShrineId = shrine.id
        shrineService.markRevival(shrine.id)
        save()

        Bukkit.getPlayer(target.uniqueId)?.let { scheduleRevivalCompletion(it) }

        return Result.success(
            RevivalResult(
                playerName = data.lastKnownName,
                cost = 0,
                costItemName = configManager.pluginConfig.costItem.name,
                shrineName = shrineService.describeShrine(shrine)
            )
        )
    }

    /**
     * Fills five named placeholders in the configured broadcast; nothing in this class calls it,
     * so the caller decides when a revival is announced.
     */
    fun sendRevivalBroadcast(playerName: String, buyerName: String, cost: Int, itemName: String, shrineName: String) {
        plugin.server.broadcastMessage(
            MessageUtil.applyPlaceholders(
                configManager.pluginConfig.messages.revivalBroadcast,
                mapOf(
                    "player" to playerName,
                    "buyer" to buyerName,
                    "cost" to cost.toString(),
                    "item" to itemName,
                    "shrine" to shrineName
                )
            )
        )
    }

    /**
     * The bottom row of 9 slots is left for controls: a 54-slot menu shows 45 entries per page, so
     * 46 souls give maxPage 1, and a request for page 5 is clamped to 1, showing the one remaining
     * entry. The minimum of 9 keeps the division valid for a 9-slot menu, where control items set
     * later replace any entry in a slot they share.
     */
    private fun populateMenu(inventory: Inventory, shrine: ShrineData, requestedPage: Int, view: ShrineMenuView) {
        inventory.clear()

        val entries = when (view) {
            ShrineMenuView.SOULS -> getAvailableSouls()
            ShrineMenuView.GRAVEYARD -> getGraveyardSouls()
        }
        val itemsPerPage = (inventory.size - 9).coerceAtLeast(9)
        val maxPage = if (entries.isEmpty()) 0 else ((entries.size - 1) / itemsPerPage)
        val page = requestedPage.coerceIn(0, maxPage)
        val pageEntries = entries.drop(page * itemsPerPage).take(itemsPerPage)

        // An empty page shows a single placeholder near the middle of the entry area, for example
        // slot 22 in a 54-slot menu.
        if (pageEntries.isEmpty()) {
            inventory.setItem(itemsPerPage / 2, buildEmptyMenuItem(view))
        } else {
            pageEntries.forEachIndexed { index, soul ->
                inventory.setItem(index, buildSoulItem(soul))
            }
        }

        // Every button is placed; a disabled one becomes a gray glass pane but keeps its action
        // tag, so the tag alone does not tell a click handler whether the move is possible.
        val config = configManager.pluginConfig.menu
        inventory.setItem(config.previousPageSlot, buildActionItem(Material.ARROW, configManager.pluginConfig.messages.previousPageButton, MenuAction.PREVIOUS_PAGE, page > 0))
        inventory.setItem(config.nextPageSlot, buildActionItem(Material.ARROW, configManager.pluginConfig.messages.nextPageButton, MenuAction.NEXT_PAGE, page < maxPage))
        inventory.setItem(config.soulsButtonSlot, buildActionItem(Material.EMERALD, configManager.pluginConfig.messages.soulsMenuButton, MenuAction.OPEN_SOULS, view != ShrineMenuView.SOULS))
        inventory.setItem(config.graveyardButtonSlot, buildActionItem(Material.SOUL_SAND, configManager.pluginConfig.messages.graveyardMenuButton, MenuAction.OPEN_GRAVEYARD, view != ShrineMenuView.GRAVEYARD))
        inventory.setItem(config.closeButtonSlot, buildActionItem(Material.BARRIER, configManager.pluginConfig.messages.closeMenuButton, MenuAction.CLOSE, true))
    }

    /**
     * Skips players already in a descent. The work is deferred one tick and re-reads the record,
     * so a revival completed, or cleared by a death, in between is not applied. A shrine id that
     * no longer resolves gives null, and resolveRevivalLocation then falls back.
     */
    private fun scheduleRevivalCompletion(player: Player) {
        if (activeAnimations.containsKey(player.uniqueId)) {
            return
        }

        plugin.server.scheduler.runTask(plugin, Runnable {
            val data = playerData[player.uniqueId] ?: return@Runnable
            if (!data.hasPendingRevival) {
                return@Runnable
            }

            val shrine = data.pendingShrineId?.let(shrineService::findShrineById)
            val targetLocation = resolveRevivalLocation(player, data, shrine)
            if (configManager.pluginConfig.revivalAnimation.enabled) {
                startRevivalAnimation(player, data, shrine, targetLocation)
            } else {
                finalizeRevival(player, data, shrine, targetLocation)
            }
        })
    }

    /**
     * Any earlier descent is cancelled with its state restored before the new state is captured,
     * so the saved values are the player's normal ones; cancelAnimation later restores gravity and
     * invulnerability from them.
     */
    private fun startRevivalAnimation(player: Player, data: PlayerDeathData, shrine: ShrineData?, targetLocation: Location) {
        cancelAnimation(player.uniqueId, restoreState = true)

        val animationConfig = configManager.pluginConfig.revivalAnimation
        // Duration in ticks, at least 20; for example 3 seconds gives 60 ticks, and since the
        // timer advances 2 ticks per run, the descent ends after 30 runs.
        val totalTicks = (animationConfig.durationSeconds * 20L).coerceAtLeast(20L)
        val startLocation = targetLocation.clone().add(0.0, animationConfig.startHeight, 0.0)

        val state = RevivalAnimationState(
            hadGravity = player.hasGravity(),
            hadAllowFlight = player.allowFlight,
            previousFlySpeed = player.flySpeed,
            previousWalkSpeed = player.walkSpeed,
            wasInvulnerable = player.isInvulnerable
        )

        player.gameMode = GameMode.SURVIVAL
        // Gravity is off and damage is blocked while the timer moves the player down.
        player.setGravity(false)
        player.isInvulnerable = true
        player.teleport(startLocation)

        // Progress is counted by the task's own runs rather than by server time, so lag slows the
        // descent but never skips a step.
        var elapsedTicks = 0L
        state.task = plugin.server.scheduler.runTaskTimer(plugin, Runnable {
            if (!player.isOnline) {
                cancelAnimation(player.uniqueId, restoreState = false)
                return@Runnable
            }

            elapsedTicks += 2L
            // With 60 total ticks, the run that brings elapsed to 30 gives progress 0.5, so the
            // player sits at half of startHeight above the target.
            val progress = (elapsedTicks.toDouble() / totalTicks.toDouble()).coerceAtMost(1.0)
            val position = startLocation.clone().apply {
                y = startLocation.y - (animationConfig.startHeight * progress)
            }

            player.teleport(position)
            // Fall distance is reset on every step so the final landing deals no fall damage.
            player.fallDistance = 0f

            position.world?.spawnParticle(
                animationConfig.particle,
                position,
                animationConfig.particleCount,
                0.28,
                0.45,
                0.28,
                0.02
            )

            // Sound plays on the first run and then whenever elapsed ticks is a multiple of the
            // interval; elapsed only takes even values, so an interval of 5 plays at 10, 20, 30.
            if (elapsedTicks == 2L || elapsedTicks % animationConfig.soundIntervalTicks == 0L) {
                position.world?.playSound(position, animationConfig.sound, 0.9f, 1.12f)
            }

            // cancelAnimation runs first: it removes the entry, cancels this timer and restores
            // gravity and invulnerability before finalizeRevival teleports the player to the exact
            // target.
            if (progress >= 1.0) {
                cancelAnimation(player.uniqueId, restoreState = true)
                targetLocation.world?.spawnParticle(
                    animationConfig.particle,
                    targetLocation,
                    animationConfig.particleCount * 2,
                    0.35,
                    0.20,
                    0.35,
                    0.04
                )
                targetLocation.world?.playSound(targetLocation, animationConfig.sound, 1.2f, 1.35f)
                finalizeRevival(player, data, shrine, targetLocation)
            }
        }, 0L, 2L)

        // Registered after the timer is created; a repeating task with delay 0 first runs on a
        // later tick, so the entry is in place before any run can cancel it.
        activeAnimations[player.uniqueId] = state
    }

    /**
     * The stored snapshot is cleared after use so it cannot be restored twice and a later death
     * starts fresh; when restoreItemsOnRevival is false the snapshot is simply discarded. Gravity
     * is switched on whatever it was before.
     */
    private fun finalizeRevival(player: Player, data: PlayerDeathData, shrine: ShrineData?, targetLocation: Location) {
        player.teleport(targetLocation)
        player.gameMode = GameMode.SURVIVAL
        player.fallDistance = 0f
        player.setGravity(true)

        if (configManager.pluginConfig.restoreItemsOnRevival) {
            restoreStoredItems(player, data)
        }

        if (configManager.pluginConfig.resetDeathCountOnRevival) {
            data.deathCount = 0
        }

        data.hasPendingRevival = false
        data.pendingShrineId = null
        data.storedInventoryContents = emptyList()
        data.storedArmorContents = emptyList()
        data.storedOffHand = null
        syncPlayerPdc(player, data)
        save()

        MessageUtil.send(
            player,
            configManager.pluginConfig.messages.prefix,
            configManager.pluginConfig.messages.revivalCompleted,
            mapOf(
                "shrine" to (shrine?.let(shrineService::describeShrine) ?: friendlyRevivalLocationLabel(data, shrine)),
                "location" to friendlyRevivalLocationLabel(data, shrine)
            )
        )
    }

    /**
     * Each mode falls back along a chain ending at the player's current world spawn; for example,
     * DEATH_LOCATION with no recorded death uses the shrine, then spawn. Only SHRINE mode returns
     * the exact point; the other modes are scattered by obscureLocation.
     */
    private fun resolveRevivalLocation(player: Player, data: PlayerDeathData, shrine: ShrineData?): Location {
        val baseLocation = when (configManager.pluginConfig.revivalLocation.mode) {
            RevivalLocationMode.SHRINE -> shrine?.toLocation(plugin.server) ?: player.world.spawnLocation
            RevivalLocationMode.WORLD_SPAWN ->
                data.lastDeathLocation?.world?.spawnLocation
                    ?: shrine?.toLocation(plugin.server)?.world?.spawnLocation
                    ?: player.world.spawnLocation
            RevivalLocationMode.DEATH_LOCATION ->
                data.lastDeathLocation
                    ?: shrine?.toLocation(plugin.server)
                    ?: player.world.spawnLocation
        }

        if (configManager.pluginConfig.revivalLocation.mode == RevivalLocationMode.SHRINE) {
            return baseLocation.clone()
        }

        return obscureLocation(baseLocation, configManager.pluginConfig.revivalLocation.obscuredRadius)
    }

    /**
     * Picks a random angle and a distance below radius, then sets y one block above the highest
     * block at the rounded x and z. For example, angle 0 and distance 4 moves the point 4 blocks
     * along +x. Distance is uniform, so points cluster toward the centre. Yaw and pitch are kept,
     * and a location with no world or a radius of zero or less comes back as an unchanged copy.
     */
    private fun obscureLocation(base: Location, radius: Int): Location {
        val world = base.world ?: return base.clone()
        if (radius <= 0) {
            return base.clone()
        }

        val angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0)
        val distance = ThreadLocalRandom.current().nextDouble(0.0, radius.toDouble())
        val x = base.x + (cos(angle) * distance)
        val z = base.z + (sin(angle) * distance)
        val y = world.getHighestBlockYAt(x.roundToInt(), z.roundToInt()) + 1.0
        return Location(world, x, y, z, base.yaw, base.pitch)
    }

    /**
     * The inventory is cleared first so nothing the player carried during the descent survives.
     * Items are cloned again so the stored lists are not shared with the live inventory; null
     * slots stay empty, and a missing offhand becomes AIR.
     */
    private fun restoreStoredItems(player: Player, data: PlayerDeathData) {
        player.inventory.clear()
        player.inventory.storageContents = data.storedInventoryContents.map { it?.clone() }.toTypedArray()
        player.inventory.armorContents = data.storedArmorContents.map { it?.clone() }.toTypedArray()
        player.inventory.setItemInOffHand(data.storedOffHand?.clone() ?: ItemStack(Material.AIR))
        player.updateInventory()
    }

    /**
     * LINEAR with baseCost 5 and 3 deaths costs 5 * 4 = 20. EXPONENTIAL with baseCost 5,
     * multiplier 1.5 and 2 deaths gives 11.25, rounded to 11. The floor at baseCost stops a
     * multiplier below 1 from pushing the price under the base, and 0 deaths costs the base.
     */
    private fun calculateRevivalCost(data: PlayerDeathData): Int {
        val baseCost = configManager.pluginConfig.baseCost
        return when (configManager.pluginConfig.costFormula) {
            CostFormula.LINEAR -> baseCost * (data.deathCount + 1)
            CostFormula.EXPONENTIAL -> {
                val multiplier = configManager.pluginConfig.exponentialMultiplier
                (baseCost * multiplier.pow(data.deathCount.toDouble())).roundToInt().coerceAtLeast(baseCost)
            }
        }
    }

    /**
     * The notice is sent on each call, so a ghost sees it on every join and respawn as well as on
     * sync.
     */
    private fun configureDeadPlayerState(player: Player, data: PlayerDeathData) {
        player.gameMode = GameMode.SPECTATOR
        val anchor = resolveGhostAnchor(data, player.world.spawnLocation)
        if (anchor != null) {
            player.teleport(anchor)
        }
        MessageUtil.send(
            player,
            configManager.pluginConfig.messages.prefix,
            configManager.pluginConfig.messages.deadRespawnNotice
        )
    }

    /**
     * Any previous timer is stopped first so repeated calls do not stack tasks; the first check
     * runs one interval after start.
     */
    private fun startGhostRestrictionTask() {
        stopGhostRestrictionTask()
        ghostRestrictionTask = plugin.server.scheduler.runTaskTimer(
            plugin,
            Runnable { enforceGhostBoundaries() },
            configManager.pluginConfig.ghost.checkIntervalTicks,
            configManager.pluginConfig.ghost.checkIntervalTicks
        )
    }

    private fun stopGhostRestrictionTask() {
        ghostRestrictionTask?.cancel()
        ghostRestrictionTask = null
    }

    /**
     * Squared distances avoid a square root; for example, radius 32 gives 1024, so a ghost 33
     * blocks away (1089) is pulled back. Being in another world always counts as leaving, and
     * distance is measured only within the same world because Bukkit's distanceSquared throws
     * across worlds.
     */
    private fun enforceGhostBoundaries() {
        val squaredRadius = configManager.pluginConfig.ghost.flightRadius.toDouble() * configManager.pluginConfig.ghost.flightRadius.toDouble()

        plugin.server.onlinePlayers.forEach { player ->
            val data = playerData[player.uniqueId] ?: return@forEach
            // Pending revivals are excluded so the boundary check does not fight the descent
            // animation.
            if (!data.isDead || data.hasPendingRevival) {
                return@forEach
            }

            val anchor = resolveGhostAnchor(data, player.world.spawnLocation) ?: return@forEach
            val movedOutsideWorld = player.world.uid != anchor.world?.uid
            val movedTooFar = !movedOutsideWorld && player.location.distanceSquared(anchor) > squaredRadius
            if (movedOutsideWorld || movedTooFar) {
                player.teleport(anchor)
                maybeSendGhostBoundaryMessage(player, data)
            }
        }
    }

    /**
     * At most one warning every 3000 ms per player; the 0 default lets the first warning through
     * at once, and a warning sent at time t blocks the next one until t + 3000.
     */
    private fun maybeSendGhostBoundaryMessage(player: Player, data: PlayerDeathData) {
        val now = System.currentTimeMillis()
        val lastSent = ghostWarnings[player.uniqueId] ?: 0L
        if (now - lastSent < 3000L) {
            return
        }

        ghostWarnings[player.uniqueId] = now
        MessageUtil.send(
            player,
            configManager.pluginConfig.messages.prefix,
            configManager.pluginConfig.messages.ghostBoundaryReached,
            mapOf("anchor" to friendlyGhostAnchorLabel(data))
        )
    }

    /**
     * Returns a clone, so callers can teleport to it without changing the stored death location.
     * WORLD_SPAWN uses the spawn of the world the player died in, not the one they are in now.
     */
    private fun resolveGhostAnchor(data: PlayerDeathData, fallback: Location): Location? {
        return when (configManager.pluginConfig.ghost.anchorMode) {
            GhostAnchorMode.DEATH_LOCATION -> data.lastDeathLocation ?: fallback
            GhostAnchorMode.WORLD_SPAWN -> data.lastDeathLocation?.world?.spawnLocation ?: fallback
        }.clone()
    }

    /**
     * Mirrors resolveGhostAnchor's fallback, so a ghost with no recorded death is told about world
     * spawn, which is where the fallback puts it.
     */
    private fun friendlyGhostAnchorLabel(data: PlayerDeathData): String {
        return when (configManager.pluginConfig.ghost.anchorMode) {
            GhostAnchorMode.DEATH_LOCATION -> if (data.lastDeathLocation != null) "your death site" else "world spawn"
            GhostAnchorMode.WORLD_SPAWN -> "world spawn"
        }
    }

    /**
     * Follows the same mode cases as resolveRevivalLocation; in SHRINE mode a shrine that cannot
     * be found is called "the shrine".
     */
    private fun friendlyRevivalLocationLabel(data: PlayerDeathData, shrine: ShrineData?): String {
        return when (configManager.pluginConfig.revivalLocation.mode) {
            RevivalLocationMode.SHRINE -> shrine?.let(shrineService::describeShrine) ?: "the shrine"
            RevivalLocationMode.WORLD_SPAWN -> "world spawn"
            RevivalLocationMode.DEATH_LOCATION -> if (data.lastDeathLocation != null) "your return site" else (shrine?.let(shrineService::describeShrine) ?: "world spawn")
        }
    }

    /**
     * Shows the soul owner's head and tags it with the UUID under soulOwnerKey, so a click maps
     * back to the record through getSoulUuid and never through the display name. The cast holds
     * because a PLAYER_HEAD stack carries skull meta.
     */
    private fun buildSoulItem(soul: SoulData): ItemStack {
        val item = ItemStack(Material.PLAYER_HEAD)
        val meta = item.itemMeta as SkullMeta
        meta.owningPlayer = Bukkit.getOfflinePlayer(soul.uuid)
        meta.setDisplayName(MessageUtil.colorize(if (soul.revivable) "&a${soul.playerName}" else "&7${soul.playerName}"))
        meta.lore = if (soul.revivable) {
            listOf(
                MessageUtil.colorize("&7Deaths: &f${soul.deathCount}"),
                MessageUtil.colorize("&7Cost: &f${soul.cost} ${configManager.pluginConfig.costItem.name}"),
                MessageUtil.colorize("&7Remaining revivals: &f${soul.remainingAttempts}"),
                MessageUtil.colorize("&eClick to revive this soul.")
            )
        } else {
            listOf(
                MessageUtil.colorize("&7Deaths endured: &f${soul.deathCount}"),
                MessageUtil.colorize("&7Revival limit reached."),
                MessageUtil.colorize(configManager.pluginConfig.messages.graveyardSoulEntry)
            )
        }
        meta.persistentDataContainer.set(soulOwnerKey, PersistentDataType.STRING, soul.uuid.toString())
        item.itemMeta = meta
        return item
    }

    /**
     * Carries neither a soul tag nor an action tag, so getSoulUuid and getMenuAction both return
     * null for it.
     */
    private fun buildEmptyMenuItem(view: ShrineMenuView): ItemStack {
        val item = ItemStack(Material.BARRIER)
        val meta = item.itemMeta
        meta.setDisplayName(MessageUtil.colorize(if (view == ShrineMenuView.SOULS) "&cNo souls available" else "&7Empty graveyard"))
        meta.lore = listOf(
            MessageUtil.colorize(
                if (view == ShrineMenuView.SOULS) {
                    configManager.pluginConfig.messages.soulMenuEmpty
                } else {
                    configManager.pluginConfig.messages.graveyardEmpty
                }
            )
        )
        item.itemMeta = meta
        return item
    }

    /**
     * A disabled button swaps its material for gray glass but keeps the title and action tag.
     */
    private fun buildActionItem(material: Material, title: String, action: MenuAction, enabled: Boolean): ItemStack {
        val item = ItemStack(if (enabled) material else Material.GRAY_STAINED_GLASS_PANE)
        val meta = item.itemMeta
        meta.setDisplayName(MessageUtil.colorize(title))
        meta.persistentDataContainer.set(menuActionKey, PersistentDataType.STRING, action.name)
        item.itemMeta = meta
        return item
    }

    /**
     * Only the death count and the dead flag are mirrored, the flag stored as byte 1 or 0; revival
     * count and pending state stay in the map alone.
     */
    private fun syncPlayerPdc(player: Player, data: PlayerDeathData) {
        player.persistentDataContainer.set(deathCountKey, PersistentDataType.INTEGER, data.deathCount)
        player.persistentDataContainer.set(deadStateKey, PersistentDataType.BYTE, if (data.isDead) 1.toByte() else 0.toByte())
    }

    /**
     * A record is created only for an unknown UUID; the name is updated on every call unless
     * blank, so the record follows renames.
     */
    private fun getOrCreateData(uuid: UUID, name: String): PlayerDeathData {
        val data = playerData.getOrPut(uuid) { PlayerDeathData(uuid = uuid, lastKnownName = name) }
        if (name.isNotBlank()) {
            data.lastKnownName = name
        }
        return data
    }

    /**
     * Keys are copied first because cancelAnimation removes entries, and removing while iterating
     * the live key set would throw ConcurrentModificationException.
     */
    private fun cancelAllAnimations(restoreState: Boolean) {
        activeAnimations.keys.toList().forEach { playerId -> cancelAnimation(playerId, restoreState) }
    }

    /**
     * Does nothing for players without an animation. restoreState false is used when the player
     * has already gone offline; otherwise flight is switched off and gravity and invulnerability
     * return to their saved values, while gamemode and position are left as they are.
     */
    private fun cancelAnimation(playerId: UUID, restoreState: Boolean) {
        val state = activeAnimations.remove(playerId) ?: return
        state.task?.cancel()
        if (!restoreState) {
            return
        }

        val player = plugin.server.getPlayer(playerId) ?: return
        player.isFlying = false
        player.setGravity(state.hadGravity)
        player.isInvulnerable = state.wasInvulnerable
    }

}
