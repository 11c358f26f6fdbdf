/*
 * Turns a trigger list into an immutable list through the core toImmutable helper, as one reusable
 * function.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object SessionConfigBuilderBuildImmutable :
    (List<DecisionTrigger>) -> List<DecisionTrigger> {

    override fun invoke(triggers: List<DecisionTrigger>): List<DecisionTrigger> =
        triggers.toImmutable()
}
