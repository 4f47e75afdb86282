/*
 * Data holder for shrine naming: a template string plus adjective and noun word lists.
 */
package me.aldato.hardcoreSoulShrines.config

data class ShrineNamingConfig(
    val template: String,
    val adjectives: List<String>,
    val nouns: List<String>
)
