/*
 * Passes a list of choice options through the core toImmutable() helper, packaged as a reusable
 * function object.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.decisions.DecisionChoiceOption

internal object ImmutableChoiceOptions :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {
    override fun invoke(value: List<DecisionChoiceOption>) = value.toImmutable()
}
