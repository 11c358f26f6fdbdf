/*
 * Returns a separate mutable copy of the trigger list, leaving the original list unchanged.
 */
package com.openai.models.live

internal object SessionResourceBuilderTriggersMutable :
    (List<DecisionTrigger>) -> MutableList<DecisionTrigger> {

    override fun invoke(triggers: List<DecisionTrigger>): MutableList<DecisionTrigger> =
        triggers.toMutableList()
}
