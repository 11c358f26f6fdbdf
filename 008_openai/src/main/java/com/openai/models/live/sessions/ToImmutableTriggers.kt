/*
 * Passes the trigger list through the core toImmutable helper and returns whatever it produces.
 */
package com.openai.models.live.sessions

import com.openai.core.toImmutable
import com.openai.models.live.DecisionTrigger

private object ToImmutableTriggers : (List<DecisionTrigger>) -> List<DecisionTrigger> {
    override fun invoke(it: List<DecisionTrigger>) = it.toImmutable()
}
