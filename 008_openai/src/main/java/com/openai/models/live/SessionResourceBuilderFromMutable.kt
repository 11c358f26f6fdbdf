/*
 * Makes a new mutable list from the triggers, so edits to it never reach the source.
 */
package com.openai.models.live

internal object SessionResourceBuilderFromMutable :
    (List<DecisionTrigger>) -> MutableList<DecisionTrigger> {

    override fun invoke(triggers: List<DecisionTrigger>): MutableList<DecisionTrigger> =
        triggers.toMutableList()
}
