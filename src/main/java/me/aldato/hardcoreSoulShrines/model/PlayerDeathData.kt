/*
 * Holds one player's death record: death and revival counts, dead and pending-revival flags,
 * target shrine id, last death time and place, and saved inventory, armor and off-hand items.
 */
package me.aldato.hardcoreSoulShrines.model

import org.bukkit.Location
import org.bukkit.inventory.ItemStack
import java.util.UUID

data class PlayerDeathData(
    val uuid: UUID,
    var lastKnownName: String,
    var deathCount: Int = 0,
    var revivalCount: Int = 0,
    var isDead: Boolean = false,
    var hasPendingRevival: Boolean = false,
    var pendingShrineId: String? = null,
    var lastDeathAt: Long = 0L,
    var lastDeathLocation: Location? = null,
    var storedInventoryContents: List<ItemStack?> = emptyList(),
    var storedArmorContents: List<ItemStack?> = emptyList(),
    var storedOffHand: ItemStack? = null
) {
    /**
     * True only while the player is dead and has fewer revivals than the limit; with a limit of 3
     * and revivalCount 3 it returns false.
     */
    fun canAppearAsSoul(maxRevivalAttempts: Int): Boolean = isDead && revivalCount < maxRevivalAttempts
}
