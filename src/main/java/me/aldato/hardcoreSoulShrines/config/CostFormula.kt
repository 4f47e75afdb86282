/*
 * Lists the two named cost formulas, LINEAR and EXPONENTIAL, as fixed choices.
 */
package me.aldato.hardcoreSoulShrines.config

enum class CostFormula {
    LINEAR,
    EXPONENTIAL
}
