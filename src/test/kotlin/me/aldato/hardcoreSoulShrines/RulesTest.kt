/*
 * Checks, one rule at a time, the settings, formulas and refusals that the end-to-end jobs depend
 * on. Each test changes config.yml through reconfigure or sets fields of a shrine or death record
 * directly. Then it calls the services or runs console lines and compares the result. The cooldown
 * tests set lastRevivalAt against the current clock, so their expected seconds follow from the
 * default cooldown of 60 seconds. The restart tests stop one TestServer and open a new one on the
 * same folder, so they check what data.yml keeps.
 */
package me.aldato.hardcoreSoulShrines

import java.io.File
import java.util.UUID
import me.aldato.hardcoreSoulShrines.config.CostFormula
import me.aldato.hardcoreSoulShrines.config.GhostAnchorMode
import me.aldato.hardcoreSoulShrines.config.RevivalLocationMode
import me.aldato.hardcoreSoulShrines.util.ItemUtil
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    private val s = TestServer()
    /**
     * This is a getter, so each read gets the config as loaded by the last reload.
     */
    private val config get() = s.plugin.configManager.pluginConfig

    @Test
    fun `gui size is rounded up to whole rows within 9 to 54, menu slots held inside it`() {
        // The size is rounded up to whole rows of 9 and held between 9 and 54: 10 gives 18, 100
        // gives 54 and 3 gives 9.
        for ((size, expected) in listOf(10 to 18, 100 to 54, 3 to 9)) {
            s.reconfigure("shrine.gui-size" to size)
            assertEquals(expected, config.guiSize)
        }
        // The last size set was 9, so the next-page button moves to slot 8 to stay inside the
        // single row.
        assertEquals(8, config.menu.nextPageSlot)
    }

    @Test
    fun `names are read without regard to case and unknown ones fall back to the defaults`() {
        // Lowercase names parse the same as uppercase ones.
        s.reconfigure("shrine.block-material" to "chest", "revival.cost-item" to "emerald", "revival.cost-formula" to "exponential",
            "revival.destination.mode" to "world_spawn", "ghost.anchor-mode" to "death_location")
        assertEquals(listOf(Material.CHEST, Material.EMERALD, CostFormula.EXPONENTIAL, RevivalLocationMode.WORLD_SPAWN, GhostAnchorMode.DEATH_LOCATION),
            listOf(config.shrineBlockMaterial, config.costItem, config.costFormula, config.revivalLocation.mode, config.ghost.anchorMode))
        // Each name that is not recognised falls back to the default that is listed in the next
        // assertion.
        s.reconfigure("shrine.block-material" to "nope", "revival.cost-item" to "nope", "revival.cost-formula" to "nope",
            "revival.destination.mode" to "nope", "ghost.anchor-mode" to "nope", "revival.animation.particle" to "nope", "revival.animation.sound" to "nope")
        assertEquals(listOf(Material.BEACON, Material.DIAMOND, CostFormula.LINEAR, RevivalLocationMode.SHRINE, GhostAnchorMode.WORLD_SPAWN,
            Particle.ENCHANT, Sound.BLOCK_BEACON_POWER_SELECT), listOf(config.shrineBlockMaterial, config.costItem, config.costFormula,
            config.revivalLocation.mode, config.ghost.anchorMode, config.revivalAnimation.particle, config.revivalAnimation.sound))
    }

    @Test
    fun `numbers are held at their floors`() {
        // All values here are set below their floors. The assertion shows the floor of each:
        // check-interval-ticks goes up to 5, update-interval-ticks to 10, the cooldown to 0 and
        // the obscured radius to 0.
        s.reconfigure("revival.base-cost" to 0, "revival.exponential-multiplier" to 0.5, "revival.max-revival-attempts" to 0,
            "revival.shrine-cooldown-seconds" to -5, "revival.destination.obscured-radius" to -1, "ghost.flight-radius" to 0,
            "ghost.check-interval-ticks" to 1, "shrine.display.update-interval-ticks" to 1, "revival.animation.duration-seconds" to 0,
            "revival.animation.start-height" to 0.0, "revival.animation.particle-count" to 0, "revival.animation.sound-interval-ticks" to 0)
        with(config) {
            assertEquals(listOf<Number>(1, 1.0, 1, 0L, 0, 1, 5L, 10L, 1, 1.0, 1, 1L), listOf<Number>(baseCost, exponentialMultiplier,
                maxRevivalAttempts, shrineCooldownSeconds, revivalLocation.obscuredRadius, ghost.flightRadius, ghost.checkIntervalTicks,
                shrineDisplay.updateIntervalTicks, revivalAnimation.durationSeconds, revivalAnimation.startHeight,
                revivalAnimation.particleCount, revivalAnimation.soundIntervalTicks))
        }
    }

    @Test
    fun `exponential cost is rounded`() {
        s.run("join Alex", "die Alex")
        s.reconfigure("revival.cost-formula" to "EXPONENTIAL", "revival.base-cost" to 5, "revival.exponential-multiplier" to 1.5)
        val alex = s.data("Alex").uuid
        // The expected values equal 5 × 1.5 raised to the death count, rounded: 7.5 gives 8 after
        // one death, and 16.875 gives 17 after three.
        assertEquals(8, s.plugin.revivalService.getRevivalCost(alex))
        s.run("die Alex", "die Alex")
        assertEquals(17, s.plugin.revivalService.getRevivalCost(alex))
    }

    @Test
    fun `refusals come in order, buyer dead, cooldown, soul unavailable, too few items, and take nothing`() {
        s.withShrine()
        s.run("die Alex", "die Steve")
        val shrine = s.shrine()
        val alex = s.data("Alex")
        // This returns the message of the failed result, or null when the revival succeeds.
        fun refusal(soul: UUID = alex.uuid) = s.plugin.revivalService.reviveSoul(s.player("Steve"), shrine, soul).exceptionOrNull()?.message
        // Fifteen diamonds is one short of the 16 that Alex costs.
        s.player("Steve").inventory.setItem(0, ItemStack(Material.DIAMOND, 15))
        shrine.lastRevivalAt = System.currentTimeMillis()
        // The dead buyer is reported even though the shrine is also on cooldown, so this check
        // comes first.
        assertEquals("BUYER_DEAD", refusal())
        s.data("Steve").isDead = false
        // A random UUID is no soul at all, yet the cooldown is reported, so the cooldown is
        // checked before the soul.
        assertEquals("SHRINE_COOLDOWN", refusal(UUID.randomUUID()))
        shrine.lastRevivalAt = 0
        assertEquals("SOUL_UNAVAILABLE", refusal(UUID.randomUUID()))
        // With the default settings, 5 revivals make the soul unavailable and 4 do not.
        alex.revivalCount = 5
        assertEquals("SOUL_UNAVAILABLE", refusal())
        alex.revivalCount = 4
        assertEquals("NOT_ENOUGH_ITEMS", refusal())
        // Every refusal left the diamonds and Alex's death untouched.
        assertEquals(15, s.player("Steve").inventory.getItem(0)!!.amount)
        assertTrue(alex.isDead)
    }

    @Test
    fun `a refused click names the cost, the seconds left or the lost soul`() {
        s.withShrine()
        s.run("give Steve DIAMOND 15", "die Alex", "rightclick Steve 3 64 0")
        assertEquals(listOf("[Steve] ${P}You need 16 DIAMOND to revive this soul."), s.run("click Steve 0"))
        // The last revival was 50.5 seconds ago, which leaves 9.5 seconds; rounded up, that is 10.
        s.shrine().lastRevivalAt = System.currentTimeMillis() - 50_500
        assertEquals(listOf("[Steve] ${P}This shrine is on cooldown for another 10 seconds."), s.run("click Steve 0"))
        s.shrine().lastRevivalAt = 0
        // Alex's record is marked alive, so the click finds no soul to buy.
        s.data("Alex").isDead = false
        assertEquals(listOf("[Steve] ${P}That soul is no longer available for revival."), s.run("click Steve 0"))
    }

    @Test
    fun `removeMaterial takes all or nothing across stacks and part of one stack`() {
        // The 70 diamonds fill a stack of 64 in slot 0 and 6 in slot 1.
        s.run("join Steve", "give Steve DIAMOND 70")
        val inventory = s.player("Steve").inventory
        // Asking for 71, more than is held, fails and removes nothing.
        assertFalse(ItemUtil.removeMaterial(inventory, Material.DIAMOND, 71))
        assertEquals(listOf(64, 6), listOf(inventory.getItem(0)!!.amount, inventory.getItem(1)!!.amount))
        // Taking 66 empties slot 0 and takes 2 from slot 1, which leaves 4.
        assertTrue(ItemUtil.removeMaterial(inventory, Material.DIAMOND, 66))
        assertNull(inventory.getItem(0))
        assertEquals(4, inventory.getItem(1)!!.amount)
    }

    @Test
    fun `a custom name has its spaces collapsed and is cut at 48 characters`() {
        // Leading, trailing and repeated spaces in the name are reduced to single spaces.
        s.withShrine("  Old    Altar ")
        assertEquals("Old Altar", s.shrine().name)
        // The 60-character name is cut to 48 characters.
        s.run("setblock world 3 65 0 BEACON", "look Steve 3 65 0", "cmd Steve shrine create " + "x".repeat(60))
        assertEquals(48, s.plugin.shrineService.listShrines().maxOf { it.name.length })
    }

    @Test
    fun `cooldown seconds are rounded up and end when the cooldown has passed`() {
        s.withShrine()
        val shrine = s.shrine()
        // The last revival was 58.5 seconds ago, which leaves 1.5 seconds, rounded up to 2.
        shrine.lastRevivalAt = System.currentTimeMillis() - 58_500
        assertEquals(2L, s.plugin.shrineService.getCooldownRemainingSeconds(shrine))
        // Exactly 60 seconds have passed, and that already ends the cooldown.
        shrine.lastRevivalAt = System.currentTimeMillis() - 60_000
        assertFalse(s.plugin.shrineService.isOnCooldown(shrine))
    }

    @Test
    fun `the preferred shrine is the nearest in the player's world, else the first in order`() {
        s.withShrine("B")
        s.run("setblock world -3 64 0 BEACON", "look Steve -3 64 0", "cmd Steve shrine create A")
        val service = s.plugin.shrineService
        val world = s.console.server.getWorld("world")
        // From x 10 in world, B at x 3 is nearer than A at x -3.
        assertEquals("B", service.getPreferredShrine(Location(world, 10.0, 64.0, 0.0))!!.name)
        // The world other has no shrine, so the first shrine in list order wins, and A's x of -3
        // comes before B's x of 3.
        assertEquals("A", service.getPreferredShrine(Location(s.console.server.getWorld("other"), 10.0, 64.0, 0.0))!!.name)
        // With Steve moved to x 10, force-revive picks the nearer shrine, B.
        s.run("tp Steve world 10 64 0", "die Alex")
        assertEquals("[Steve] ${P}Forced revival prepared for Alex at B.", s.run("cmd Steve shrine force-revive Alex").last())
    }

    @Test
    fun `data yml keeps empty slots in place and skips a player key that is no UUID`() {
        s.run("join Alex")
        s.player("Alex").inventory.setItem(5, ItemStack(Material.TORCH, 4))
        s.run("die Alex")
        // Stopping the console writes data.yml before the file is edited.
        s.console.stop()
        val file = File(s.dataFolder, "data.yml")
        // An entry whose key is no UUID is appended to the file to see how a reload handles it.
        file.appendText("  not-a-uuid:\n    name: Ghost\n    is-dead: true\n")
        val after = TestServer(s.dir)
        val stored = after.data("Alex").storedInventoryContents
        // All 36 slots come back, with the empty ones as null, so the torch stays in slot 5.
        assertEquals(36, stored.size)
        assertNull(stored[0])
        assertEquals(ItemStack(Material.TORCH, 4), stored[5])
        // The appended Ghost entry is skipped, and only Alex is a soul.
        assertEquals(listOf("Alex"), after.plugin.revivalService.getAvailableSouls().map { it.playerName })
    }

    @Test
    fun `another world counts as too far, and the warning comes once in 3 s while the teleport back comes each time`() {
        s.run("join Alex", "die Alex", "respawn Alex", "tick", "tp Alex other 0.5 64 0.5")
        // Another world counts as too far, so Alex is warned and taken back to world.
        assertEquals(listOf("[Alex] ${P}Your spirit cannot wander that far from world spawn."), s.run("tick 20"))
        assertEquals("world", s.player("Alex").world.name)
        // This is only 20 ticks, one second, after the first warning, so it falls inside the 3
        // second window.
        s.run("tp Alex world 40 64 0")
        // No second warning is printed, but the teleport back still happens.
        assertEquals(emptyList<String>(), s.run("tick 20"))
        assertEquals(0.5, s.player("Alex").location.x)
    }

    @Test
    fun `a soul at the revival limit rests in the graveyard and cannot be bought`() {
        s.withShrine()
        s.reconfigure("revival.max-revival-attempts" to 1)
        // Alex is revived once and then dies again, which puts him at the limit of 1. Bob dies
        // once and is still buyable.
        s.run("die Alex", "cmd console shrine force-revive Alex", "tick 110", "die Alex", "join Bob", "die Bob", "give Steve DIAMOND 64")
        // The cooldown from the forced revival is cleared so that the menu can be used.
        s.shrine().lastRevivalAt = 0
        s.run("rightclick Steve 3 64 0")
        assertEquals(listOf("§aBob", null), (0..1).map { s.player("Steve").openInventory!!.topInventory.getItem(it)?.itemMeta?.displayName })
        // Slot 49 in the middle of the control row opens the graveyard.
        s.run("click Steve 49")
        val graveyard = s.player("Steve").openInventory!!.topInventory
        assertEquals(listOf("§7Alex", null), (0..1).map { graveyard.getItem(it)?.itemMeta?.displayName })
        // A click on a graveyard soul prints nothing and takes none of Steve's 64 diamonds.
        assertEquals(emptyList<String>(), s.run("click Steve 0"))
        assertEquals(64, s.player("Steve").inventory.getItem(0)!!.amount)
    }

    @Test
    fun `a revival of an offline player, or of one who quits mid-descent, completes on the next join`() {
        s.withShrine()
        val revived = "[Alex] ${P}You were revived at Old Altar."
        // Alex is offline when the revival is forced, so it completes after he joins and the ticks
        // run.
        s.run("die Alex", "quit Alex", "cmd console shrine force-revive Alex", "tick 110")
        assertTrue(revived in s.run("join Alex", "tick 110"))
        // Alex quits 20 ticks into the descent, and the revival still completes on his next join.
        s.run("die Alex", "cmd console shrine force-revive Alex", "tick 20", "quit Alex", "tick 100")
        assertTrue(revived in s.run("join Alex", "tick 110"))
        assertEquals("world 3.50 65.00 0.50", s.player("Alex").location.toString())
    }

    @Test
    fun `world spawn and death place destinations are scattered within the obscured radius`() {
        s.withShrine()
        // WORLD_SPAWN aims at the spawn x of 0.5, and DEATH_LOCATION aims at x 40.5, where Alex
        // dies.
        for ((mode, x) in listOf("WORLD_SPAWN" to 0.5, "DEATH_LOCATION" to 40.5)) {
            s.reconfigure("revival.destination.mode" to mode, "revival.destination.obscured-radius" to 4)
            s.run("tp Alex world 40.5 64 0.5", "die Alex", "cmd console shrine force-revive Alex", "tick 110")
            val at = s.player("Alex").location
            // The landing spot lies within 4 blocks of the target on the ground plane, at height
            // 64 on top of the flat stone.
            assertTrue(Math.hypot(at.x - x, at.z - 0.5) <= 4.0 && at.y == 64.0, "$mode: $at")
        }
    }
}
