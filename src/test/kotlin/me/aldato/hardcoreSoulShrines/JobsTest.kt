/*
 * Drives the plugin end to end through console lines and checks what it prints and the state it
 * leaves behind. Each test feeds its TestServer lines such as join, die, tick, rightclick and cmd,
 * then compares the printed lines, the players, the inventories or the plugin's services. Every
 * printed line starts with a bracketed tag that names where it went, such as a player, the
 * console, a broadcast or a display. Tests that need a shrine start from withShrine, which places
 * a beacon at 3 64 0 in front of op Steve with Alex online. Tests that change settings call
 * reconfigure, which rewrites config.yml and reloads the plugin. Work that the plugin delays, such
 * as the ghost check, the display refresh and the revival descent, only shows after enough tick
 * lines have run.
 */
package me.aldato.hardcoreSoulShrines

import java.io.File
import org.bukkit.GameMode
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.block.TileState
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test a job of ../shared/jobs.md, in its order. */
class JobsTest {
    /**
     * JUnit 5 makes a new instance of the class for each test method by default, so each test gets
     * its own server in a fresh temporary folder.
     */
    private val s = TestServer()
    /**
     * The help lines are compared only up to their first slash, so this checks that there are six
     * of them and that each has the prefix directly before a slash, not the usage text itself.
     */
    private val help = List(6) { "[console] $P" }
    /**
     * This is the display text of the shrine at block 3 64 0: the block's centre in x and z, at a
     * height 2.65 above the block's bottom. Tests append the status part.
     */
    private val display = "[display] world 3.50 66.65 0.50: Soul Shrine | Old Altar"

    @Test
    fun `1 a restart brings back shrines, death records, stored items and displays`() {
        s.withShrine()
        // Armor contents run from boots to helmet, so index 3 holds the helmet that is read back
        // from storedArmorContents[3].
        s.player("Alex").inventory.armorContents = arrayOf(null, null, null, ItemStack(Material.IRON_HELMET))
        // The teleport comes before the death so that the stored death location has x 10.
        s.run("give Alex DIAMOND 3", "tp Alex world 10 64 10", "die Alex")
        assertTrue(File(s.dataFolder, "config.yml").exists() && File(s.dataFolder, "data.yml").exists())
        val id = s.shrine().id
        // The old console is stopped and a new server is loaded from the same folder; from here on
        // only after is used.
        val after = s.restart()
        assertEquals(listOf("[console] ${P}Alex -> Dead: true, Deaths: 1, Revivals: 0"), after.run("cmd console shrine check Alex"))
        val data = after.data("Alex")
        assertEquals(ItemStack(Material.DIAMOND, 3), data.storedInventoryContents[0])
        assertEquals(ItemStack(Material.IRON_HELMET), data.storedArmorContents[3])
        assertEquals(10.0, data.lastDeathLocation!!.x)
        assertEquals(listOf("$display | Ready for revival"), after.run("displays"))
        // After the restart the shrine block's tile state still holds the shrine's id under the
        // plugin's shrine-id key.
        val state = after.console.server.getWorld("world").getBlockAt(3, 64, 0).state as TileState
        assertEquals(id, state.persistentDataContainer.get(NamespacedKey(after.plugin, "shrine-id"), PersistentDataType.STRING))
        assertEquals(listOf("[console] ${P}HardcoreSoulShrines configuration reloaded."), after.run("cmd console shrinereload"))
    }

    @Test
    fun `2 a player without permission is refused and the console gets help`() {
        s.run("join Alex")
        // Alex joined without op, so the shrine command refuses him before it reads any
        // subcommand.
        assertEquals(listOf("[Alex] ${P}You do not have permission to do that."), s.run("cmd Alex shrine"))
        assertEquals(help, s.run("cmd console shrine").map { it.substringBefore("/") })
        // An unknown subcommand falls back to the same help as no subcommand at all.
        assertEquals(help, s.run("cmd console shrine nonsense").map { it.substringBefore("/") })
    }

    @Test
    fun `3 an op creates a shrine with his name or one from the template`() {
        val out = s.withShrine()
        assertEquals(listOf("[Steve] ${P}Shrine ${s.shrine().id} named Old Altar created at Old Altar."), out)
        // With one adjective and one noun, the template can only produce one name, so the expected
        // text is exact.
        s.reconfigure("shrine.naming.template" to "Shrine of {adjective} {noun}", "shrine.naming.adjectives" to listOf("Quiet"),
            "shrine.naming.nouns" to listOf("Stone"))
        // The second beacon goes at 3 65 0 because create acts on the block Steve looks at, and 3
        // 64 0 is already a shrine.
        s.run("setblock world 3 65 0 BEACON", "look Steve 3 65 0")
        assertTrue(s.run("cmd Steve shrine create")[0].endsWith("named Shrine of Quiet Stone created at Shrine of Quiet Stone."))
    }

    @Test
    fun `4 removing a shrine takes its display, and a plain block is no shrine`() {
        s.withShrine()
        val id = s.shrine().id
        // Steve still looks at 3 64 0 from withShrine, so remove picks that block.
        assertEquals(listOf("[Steve] ${P}Shrine $id removed."), s.run("cmd Steve shrine remove"))
        assertEquals(emptyList<String>(), s.run("displays"))
        assertEquals(listOf("[Steve] ${P}That block is not a registered shrine."), s.run("cmd Steve shrine remove"))
    }

    @Test
    fun `5 shrines list by world, x, y and z`() {
        // This runs before anyone joins or any shrine exists, so the list gives its empty message.
        assertEquals(listOf("[console] ${P}No shrines have been created yet."), s.run("cmd console shrine list"))
        s.withShrine("B")
        // A sits at x -3 in world, and C sits in the world other. Steve must move to other before
        // he can look at C's block.
        s.run("setblock world -3 64 0 BEACON", "look Steve -3 64 0", "cmd Steve shrine create A",
            "setblock other 3 64 0 BEACON", "tp Steve other 0.5 64 0.5", "look Steve 3 64 0", "cmd Steve shrine create C")
        val list = s.run("cmd console shrine list")
        // The first line is skipped as a header, and each name is the second field split on " | ".
        // The order C, A, B puts other before world, then x -3 before x 3.
        assertEquals(listOf("C", "A", "B"), list.drop(1).map { it.split(" | ")[1] })
        // No revival has happened yet, so the first shrine shows a zero cooldown.
        assertTrue(list[1].endsWith("Cooldown: 0s"))
    }

    @Test
    fun `6 check prints a player's record`() {
        s.run("join Alex", "die Alex")
        // The lowercase alex still finds Alex, so the lookup ignores case.
        assertEquals(listOf("[console] ${P}Alex -> Dead: true, Deaths: 1, Revivals: 0"), s.run("cmd console shrine check alex"))
        assertEquals(listOf("[console] ${P}Could not find a player named Nobody."), s.run("cmd console shrine check Nobody"))
        assertEquals(help, s.run("cmd console shrine check").map { it.substringBefore("/") })
    }

    @Test
    fun `7 force-revive revives at a shrine for nothing`() {
        s.run("join Alex", "die Alex")
        // This runs before withShrine, so there is no shrine to revive at and nothing changes.
        assertEquals(listOf("[console] ${P}No shrines have been created yet."), s.run("cmd console shrine force-revive Alex"))
        s.withShrine()
        // A forced revival is broadcast with a cost of 0 of the cost item.
        assertEquals(listOf("[broadcast] Alex has been revived by CONSOLE at Old Altar for 0 DIAMOND.",
            "[console] ${P}Forced revival prepared for Alex at Old Altar."), s.run("cmd console shrine force-revive Alex"))
        // Waiting 110 ticks covers the descent; test 16 sees the revival finish within 102 ticks.
        s.run("tick 110")
        assertEquals(GameMode.SURVIVAL, s.player("Alex").gameMode)
        // Alex is alive again, so a second force-revive finds no soul.
        assertEquals(listOf("[console] ${P}That soul is no longer available for revival."), s.run("cmd console shrine force-revive Alex"))
    }

    @Test
    fun `8 reload applies an edited config`() {
        s.withShrine()
        s.run("die Alex")
        // Alex has one death, so the menu should show a cost of twice the new base of 3, not the
        // default cost.
        s.reconfigure("revival.base-cost" to 3)
        s.run("rightclick Steve 3 64 0")
        // Colour codes are stripped from the lore lines before they are compared.
        assertEquals(listOf("Deaths: 1", "Cost: 6 DIAMOND"), s.player("Steve").openInventory!!.topInventory.getItem(0)!!.itemMeta.lore!!.take(2).map { it.replace(Regex("§."), "") })
        assertEquals(listOf("[Alex] ${P}You do not have permission to do that."), s.run("cmd Alex shrinereload"))
        assertEquals("[console] ${P}HardcoreSoulShrines configuration reloaded.", s.run("cmd console shrine reload").last())
    }

    @Test
    fun `9 tab completes subcommands and known player names`() {
        // Alex has quit but is still a known player, so tab completion offers his name for check.
        s.run("join Alex", "join Bob", "quit Alex")
        assertEquals(listOf("[tab] check"), s.run("tab console shrine ch"))
        assertEquals(listOf("[tab] Alex"), s.run("tab console shrine check A"))
    }

    @Test
    fun `10 a death is recorded, the belongings kept and drops and XP cleared`() {
        s.run("join Alex", "give Alex DIAMOND 3")
        val alex = s.player("Alex")
        // Alex has level 4 before the death, but the death line reports 0 XP dropped.
        alex.level = 4
        alex.inventory.setItemInOffHand(ItemStack(Material.SHIELD))
        // The death event drops nothing, because the inventory is stored for the revival instead.
        assertEquals(listOf("[Alex] ${P}Your soul is trapped. An alive player must revive you at a shrine.",
            "[death] Alex drops: nothing; xp: 0"), s.run("die Alex"))
        val data = s.data("Alex")
        assertTrue(data.isDead && data.deathCount == 1)
        assertEquals(ItemStack(Material.DIAMOND, 3), data.storedInventoryContents[0])
        // The off-hand item is stored in its own field, apart from the inventory contents.
        assertEquals(ItemStack(Material.SHIELD), data.storedOffHand)
    }

    @Test
    fun `11 a dead player respawns or rejoins as a ghost at the anchor`() {
        s.run("join Alex", "die Alex", "respawn Alex")
        // The spectator notice comes on the tick after the respawn, not at the respawn itself.
        assertEquals(listOf("[Alex] ${P}You are dead and remain in spectator mode until revived."), s.run("tick"))
        assertEquals(GameMode.SPECTATOR, s.player("Alex").gameMode)
        // Alex rejoins away from the anchor and is moved back to the world spawn x of 0.5 on the
        // next tick.
        s.run("tp Alex world 10 64 10", "quit Alex", "join Alex", "tick")
        assertEquals(0.5, s.player("Alex").location.x)
    }

    @Test
    fun `12 a ghost that wanders too far is put back and warned`() {
        s.run("join Alex", "die Alex", "respawn Alex", "tick", "tp Alex world 30 64 0")
        // A tick run of 20 lets the ghost check run once, and it moves Alex back from x 30.
        assertEquals(listOf("[Alex] ${P}Your spirit cannot wander that far from world spawn."), s.run("tick 20"))
        assertEquals(0.5, s.player("Alex").location.x)
    }

    @Test
    fun `13 dead players may be kept out of chat`() {
        s.run("join Alex", "join Bob", "die Alex")
        s.reconfigure("chat.allow-dead-players-to-chat" to false)
        // The dead player's chat is suppressed and prints nothing right away.
        assertEquals(emptyList<String>(), s.run("chat Alex hello"))
        // The refusal reaches Alex on a later tick, and only the chat-related lines are compared.
        assertEquals(listOf("[Alex] ${P}Dead players cannot use chat right now."), s.run("tick").filter { "chat" in it })
        assertEquals(listOf("[chat] Bob: hi there"), s.run("chat Bob hi there"))
    }

    @Test
    fun `14 the menu lists souls over pages and moves no item`() {
        s.withShrine()
        (1..46).forEach { s.run("join P$it", "die P$it") }
        s.run("die Alex", "die Alex", "give Steve DIAMOND 5", "rightclick Steve 3 64 0")
        val menu = s.player("Steve").openInventory!!.topInventory
        assertEquals(54, menu.size)
        assertEquals("§aAlex", menu.getItem(0)!!.itemMeta.displayName)
        // Forty-five soul slots fill rows 0 to 44. The bottom row holds controls at 45, 47, 49, 51
        // and 53, and 53 is the next-page arrow.
        assertEquals((0..44).toList() + listOf(45, 47, 49, 51, 53), (0 until 54).filter { menu.getItem(it) != null })
        assertEquals(Material.ARROW, menu.getItem(53)!!.type)
        // Steve holds 5 diamonds, too few for the 16 a soul costs. Clicking the soul and slot 54,
        // which is his own inventory, must move no item: the cursor stays empty and he keeps all
        // 5.
        s.run("click Steve 0", "click Steve 54")
        assertNull(s.player("Steve").cursor)
        assertEquals(5, s.player("Steve").inventory.getItem(0)!!.amount)
        s.run("click Steve 53")
        val second = s.player("Steve").openInventory!!.topInventory
        // The second page holds the 2 souls left over from 47.
        assertEquals(listOf(0, 1), (0 until 45).filter { second.getItem(it) != null })
        s.player("Steve").cursor = ItemStack(Material.DIAMOND)
        // A drag from the cursor into the menu is cancelled, so slot 10 stays empty.
        s.run("drag Steve 10")
        assertNull(second.getItem(10))
        assertEquals(listOf("[P1] ${P}Dead players cannot interact with shrines."), s.run("rightclick P1 3 64 0"))
    }

    @Test
    fun `15 a click on a soul buys its revival`() {
        s.withShrine()
        // Alex has one death, so he costs 16 diamonds, which leaves Steve 4 of his 20.
        s.run("die Alex", "give Steve DIAMOND 20", "rightclick Steve 3 64 0")
        assertEquals(listOf("[broadcast] Alex has been revived by Steve at Old Altar for 16 DIAMOND.",
            "[Steve] ${P}You purchased the soul of Alex for 16 DIAMOND."), s.run("click Steve 0"))
        assertEquals(4, s.player("Steve").inventory.getItem(0)!!.amount)
        assertNull(s.player("Steve").openInventory)
        // The purchase starts the shrine's cooldown of 60 seconds.
        assertEquals(60L, s.plugin.shrineService.getCooldownRemainingSeconds(s.shrine()))
    }

    @Test
    fun `16 the revived player descends onto the shrine and gets the belongings back`() {
        s.withShrine()
        s.run("give Alex BREAD 2", "die Alex", "cmd console shrine force-revive Alex")
        // After 2 ticks Alex hangs above the shrine without gravity and cannot take damage.
        s.run("tick 2")
        assertEquals(69.9, s.player("Alex").location.y, 1e-9)
        assertTrue(!s.player("Alex").hasGravity() && s.player("Alex").isInvulnerable)
        // Particle and sound lines are filtered out of run, so they are looked for in the whole
        // output.
        assertTrue("[particle] ENCHANT x18 at world 3.50 69.90 0.50\n[sound] BLOCK_BEACON_POWER_SELECT at world 3.50 69.90 0.50" in s.output())
        assertEquals(listOf("[Alex] ${P}You were revived at Old Altar."), s.run("tick 100"))
        val alex = s.player("Alex")
        // The descent ends on top of the shrine block, at its centre 3.5 0.5 and at height 65.
        assertEquals("world 3.50 65.00 0.50", alex.location.toString())
        assertEquals(GameMode.SURVIVAL, alex.gameMode)
        assertTrue(alex.hasGravity() && !alex.isInvulnerable)
        assertEquals(ItemStack(Material.BREAD, 2), alex.inventory.getItem(0))
    }

    @Test
    fun `17 the display shows the cooldown, refreshed on its timer, and goes when disabled`() {
        s.withShrine()
        assertEquals(listOf("$display | Ready for revival"), s.run("displays"))
        // The last revival was 30 seconds ago, which leaves 30 of the 60 seconds.
        s.shrine().lastRevivalAt = System.currentTimeMillis() - 30_000
        // The display only shows the new cooldown after its update timer has run.
        s.run("tick 20")
        assertEquals(listOf("$display | Cooldown: 30s"), s.run("displays"))
        s.reconfigure("shrine.display.enabled" to false)
        assertEquals(emptyList<String>(), s.run("displays"))
    }

    @Test
    fun `18 breaking or blowing up the shrine block removes the shrine`() {
        s.withShrine()
        // An explosion centred four blocks below the shrine leaves it standing.
        s.run("explode world 3 60 0 3")
        assertEquals(1, s.plugin.shrineService.listShrines().size)
        s.run("break Steve 3 64 0")
        assertTrue(s.plugin.shrineService.listShrines().isEmpty())
        assertEquals(emptyList<String>(), s.run("displays"))
        // The explosion is now centred just below the block. With or without the trailing block
        // argument, it removes the shrine.
        s.run("setblock world 3 64 0 BEACON", "cmd Steve shrine create", "explode world 3 63 0 2 block")
        assertTrue(s.plugin.shrineService.listShrines().isEmpty())
        s.run("setblock world 3 64 0 BEACON", "cmd Steve shrine create", "explode world 3 63 0 2")
        assertTrue(s.plugin.shrineService.listShrines().isEmpty())
    }
}
