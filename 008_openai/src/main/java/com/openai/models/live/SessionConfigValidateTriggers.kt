/*
 * Calls validate on each trigger in list order; an empty list does nothing.
 */
package com.openai.models.live

internal object SessionConfigValidateTriggers : (List<DecisionTrigger>) -> Unit {
    override fun invoke(triggers: List<DecisionTrigger>) {
        triggers.forEach { it.validate() }
    }
}
