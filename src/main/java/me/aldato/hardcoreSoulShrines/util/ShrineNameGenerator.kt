/*
 * Makes shrine names by filling a template with a random adjective and noun, and tidies names that
 * players enter.
 */
package me.aldato.hardcoreSoulShrines.util

import me.aldato.hardcoreSoulShrines.config.ShrineNamingConfig
import java.util.concurrent.ThreadLocalRandom

object ShrineNameGenerator {
    fun generate(config: ShrineNamingConfig): String {
        val adjective = randomOrFallback(config.adjectives, "Silent")
        val noun = randomOrFallback(config.nouns, "Lantern")
        return config.template
            .replace("{adjective}", adjective)
            .replace("{noun}", noun)
    }

    fun normalizeCustomName(input: String?): String? {
        // Collapses whitespace runs to single spaces and cuts the result to 48 characters; null or
        // blank input gives null.
        val trimmed = input?.trim()?.replace(Regex("\\s+"), " ")?.take(48).orEmpty()
        return trimmed.takeIf { it.isNotBlank() }
    }

    private fun randomOrFallback(list: List<String>, fallback: String): String {
        if (list.isEmpty()) {
            return fallback
        }
        // A blank picked entry also falls back, so "  " yields the fallback word.
        return list[ThreadLocalRandom.current().nextInt(list.size)].trim().ifBlank { fallback }
    }
}
