package me.aldato.hardcoreSoulShrines.service

import org.bukkit.scheduler.BukkitTask

/**
 * Task defaults to null and stays reassignable, the rest is fixed.
 */
data class RevivalAnimationState(
    var task: BukkitTask? = null,
    val hadGravity: Boolean,
    val hadAllowFlight: Boolean,
    val previousFlySpeed: Float,
    val previousWalkSpeed: Float,
    val wasInvulnerable: Boolean,
)
