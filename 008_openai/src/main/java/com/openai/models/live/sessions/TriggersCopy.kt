/*
 * Builds a fresh mutable list of the given triggers, keeping their original order.
 */
package com.openai.models.live.sessions

import com.openai.models.live.DecisionTrigger

private object TriggersCopy : (List<DecisionTrigger>) -> List<DecisionTrigger> {
    override fun invoke(it: List<DecisionTrigger>) = it.toMutableList()
}
