/*
 * Copies triggers into a new mutable list, so edits never change the caller's list.
 */
package com.openai.models.live

internal object SessionConfigBuilderFromMutable :
    (List<DecisionTrigger>) -> MutableList<DecisionTrigger> {

    override fun invoke(triggers: List<DecisionTrigger>): MutableList<DecisionTrigger> =
        triggers.toMutableList()
}
