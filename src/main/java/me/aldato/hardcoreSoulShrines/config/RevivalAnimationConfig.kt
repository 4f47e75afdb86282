/*
 * Data holder for revival animation settings: an enabled flag, a Bukkit particle and sound, and
 * numeric timing and count values.
 */
package me.aldato.hardcoreSoulShrines.config

import org.bukkit.Particle
import org.bukkit.Sound

data class RevivalAnimationConfig(
    val enabled: Boolean,
    val durationSeconds: Int,
    val startHeight: Double,
    val particle: Particle,
    val particleCount: Int,
    val sound: Sound,
    val soundIntervalTicks: Long
)
