/*
 * Converts a builder's mutable list of decision questions into a read-only List by delegating to
 * toImmutable; the object holds no state.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object BuilderBuildQuestions :
    (MutableList<DecisionTrigger.Decisions.Question>) ->
        List<DecisionTrigger.Decisions.Question> {

    override fun invoke(
        it: MutableList<DecisionTrigger.Decisions.Question>
    ): List<DecisionTrigger.Decisions.Question> = it.toImmutable()
}
