/*
 * Calls validate() on each trigger in list order; an empty list does nothing.
 */
package com.openai.models.live.sessions

import com.openai.models.live.DecisionTrigger

private object ValidateTriggers : (List<DecisionTrigger>) -> Unit {
    override fun invoke(it: List<DecisionTrigger>) = it.forEach { it.validate() }
}
