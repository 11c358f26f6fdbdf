/*
 * Returns a new mutable list of choice options, the same result that CopyChoiceOptions gives.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

internal object MutableChoiceOptionsCopy :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {
    override fun invoke(value: List<DecisionChoiceOption>) = value.toMutableList()
}
