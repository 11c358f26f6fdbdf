/*
 * Copies choice options into a new MutableList with toMutableList, so edits to the copy leave the
 * input unchanged.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceBuilderChoicesCopy :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {

    override fun invoke(
        it: List<DecisionChoiceOption>
    ): MutableList<DecisionChoiceOption> = it.toMutableList()
}
