package me.aldato.hardcoreSoulShrines.service

import org.bukkit.scheduler.BukkitTask

/**
 * File-private; task defaults to null and stays reassignable, the rest is fixed.
 */
private data class RevivalAnimationState(
    var task: BukkitTask? = null,
    val hadGravity: Boolean,
    val hadAllowFlight: Boolean,
    val previousFlySpeed: Float,
    val previousWalkSpeed: Float,
    val wasInvulnerable: Boolean,
)
