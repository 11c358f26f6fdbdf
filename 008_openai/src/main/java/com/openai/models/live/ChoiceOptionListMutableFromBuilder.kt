/*
 * Function object that converts a read-only List of choice options into a new MutableList with
 * toMutableList.
 */
package com.openai.models.live

import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceOptionListMutableFromBuilder :
    (List<DecisionChoiceOption>) -> MutableList<DecisionChoiceOption> {

    override fun invoke(it: List<DecisionChoiceOption>): MutableList<DecisionChoiceOption> =
        it.toMutableList()
}
