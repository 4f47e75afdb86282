// Stand-in for the Paper server API (io.papermc.paper.event.player): a chat message.
package io.papermc.paper.event.player

import net.kyori.adventure.text.Component
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.player.PlayerEvent

class AsyncChatEvent(player: Player, val message: Component) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}
