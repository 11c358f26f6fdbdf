/*
 * Gives back a fresh mutable copy of the triggers, leaving the source list untouched.
 */
package com.openai.models.live

internal object SessionConfigBuilderTriggersMutable :
    (List<DecisionTrigger>) -> MutableList<DecisionTrigger> {

    override fun invoke(triggers: List<DecisionTrigger>): MutableList<DecisionTrigger> =
        triggers.toMutableList()
}
