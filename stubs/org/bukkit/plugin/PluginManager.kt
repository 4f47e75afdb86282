// Stand-in for the Paper server API (org.bukkit.plugin): event handlers found by annotation.
package org.bukkit.plugin

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

class PluginManager {
    private class Handler(val listener: Listener, val method: Method, val annotation: EventHandler)

    private val handlers = mutableListOf<Handler>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) {
        /**
         * Only public methods are scanned, so private handlers are missed; Bukkit also scans
         * declared ones.
         */
        listener.javaClass.methods.forEach { method ->
            val annotation = method.getAnnotation(EventHandler::class.java) ?: return@forEach
            if (method.parameterCount == 1 && Event::class.java.isAssignableFrom(method.parameterTypes[0])) {
                handlers += Handler(listener, method, annotation)
            }
        }
    }

    /** Runs the handlers for the event's type in priority order; a cancelled event skips ignoreCancelled ones. */
    fun <T : Event> callEvent(event: T): T {
        handlers.filter { it.method.parameterTypes[0].isInstance(event) }.sortedBy { it.annotation.priority }.forEach { handler ->
            if (handler.annotation.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) return@forEach
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                // A handler's exception propagates here; Bukkit logs it and continues.
                throw e.targetException
            }
        }
        return event
    }
}
