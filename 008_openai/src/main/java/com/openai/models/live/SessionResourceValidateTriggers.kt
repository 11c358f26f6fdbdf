/*
 * Runs validate on every trigger, first to last; nothing happens for an empty list.
 */
package com.openai.models.live

internal object SessionResourceValidateTriggers : (List<DecisionTrigger>) -> Unit {
    override fun invoke(triggers: List<DecisionTrigger>) {
        triggers.forEach { it.validate() }
    }
}
