// Stand-in for the Paper server API (org.bukkit.scheduler): tasks run on ticks that the console
// or a test advances.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

class BukkitTask internal constructor(internal val plugin: JavaPlugin, internal val runnable: Runnable, internal var nextTick: Long, internal val period: Long) {
    var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }
}

class BukkitScheduler {
    private val tasks = mutableListOf<BukkitTask>()
    var currentTick = 0L
        private set

    /** Runs on the next tick. */
    fun runTask(plugin: JavaPlugin, task: Runnable): BukkitTask = schedule(plugin, task, 0L, 0L)

    fun runTaskTimer(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long): BukkitTask = schedule(plugin, task, delay, period.coerceAtLeast(1L))

    fun cancelTasks(plugin: JavaPlugin) = tasks.filter { it.plugin === plugin }.forEach(BukkitTask::cancel)

    fun tick() {
        currentTick++
        for (task in tasks.toList()) {
            if (task.isCancelled || task.nextTick > currentTick) continue
            if (task.period > 0) task.nextTick += task.period else task.cancel()
            // A task's exception escapes tick() and skips the tasks after it; Bukkit logs it and
            // carries on.
            task.runnable.run()
        }
        tasks.removeAll { it.isCancelled }
    }

    private fun schedule(plugin: JavaPlugin, task: Runnable, delay: Long, period: Long): BukkitTask =
        BukkitTask(plugin, task, currentTick + delay.coerceAtLeast(1L), period).also { tasks += it }
}
