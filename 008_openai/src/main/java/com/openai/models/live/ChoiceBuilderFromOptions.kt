/*
 * Builds a new, separately editable MutableList from a list of choice options with toMutableList,
 * without touching the original.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceBuilderFromOptions :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {

    override fun invoke(
        it: List<DecisionChoiceOption>
    ): MutableList<DecisionChoiceOption> = it.toMutableList()
}
