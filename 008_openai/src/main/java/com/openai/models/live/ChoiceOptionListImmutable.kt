/*
 * Function object that turns a builder's mutable list of choice options into a List through the
 * core toImmutable helper.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceOptionListImmutable :
    (MutableList<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(it: MutableList<DecisionChoiceOption>): List<DecisionChoiceOption> =
        it.toImmutable()
}
