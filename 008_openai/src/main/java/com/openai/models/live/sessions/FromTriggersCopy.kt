/*
 * Returns a new mutable list of the same triggers, leaving the input list untouched.
 */
package com.openai.models.live.sessions

import com.openai.models.live.DecisionTrigger

private object FromTriggersCopy : (List<DecisionTrigger>) -> List<DecisionTrigger> {
    override fun invoke(it: List<DecisionTrigger>) = it.toMutableList()
}
