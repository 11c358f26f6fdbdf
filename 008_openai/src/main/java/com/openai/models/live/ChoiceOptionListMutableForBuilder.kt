/*
 * Function object that hands a builder its own MutableList of choice options, built as a new list
 * by toMutableList.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceOptionListMutableForBuilder :
    (MutableList<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {

    override fun invoke(it: MutableList<DecisionChoiceOption>): MutableList<DecisionChoiceOption> =
        it.toMutableList()
}
