/*
 * Passes the question list through the core toImmutable() helper, packaged as a reusable function
 * object.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ImmutableQuestions : (List<DecisionsDelegationConfig.Question>) -> List<DecisionsDelegationConfig.Question> {
    override fun invoke(value: List<DecisionsDelegationConfig.Question>) = value.toImmutable()
}
