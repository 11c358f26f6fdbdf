/*
 * Returns a new mutable list holding the given choice options, so later additions leave the
 * caller's list untouched.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

internal object CopyChoiceOptions :
    (List<DecisionChoiceOption>) -> List<DecisionChoiceOption> {
    override fun invoke(value: List<DecisionChoiceOption>) = value.toMutableList()
}
