/*
 * Hands a mutable list of choice options to toImmutable and returns the result typed as a
 * read-only List; the object keeps no state.
 */
package com.openai.models.live

import com.openai.core.toImmutable
import com.openai.models.decisions.DecisionChoiceOption

private object ChoiceBuilderBuildOptions :
    (MutableList<DecisionChoiceOption>) -> List<DecisionChoiceOption> {

    override fun invoke(
        it: MutableList<DecisionChoiceOption>
    ): List<DecisionChoiceOption> = it.toImmutable()
}
