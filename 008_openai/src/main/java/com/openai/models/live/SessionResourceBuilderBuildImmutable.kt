/*
 * Wraps the trigger list as immutable through the core toImmutable helper, packaged as a callable
 * object.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object SessionResourceBuilderBuildImmutable :
    (List<DecisionTrigger>) -> List<DecisionTrigger> {

    override fun invoke(triggers: List<DecisionTrigger>): List<DecisionTrigger> =
        triggers.toImmutable()
}
