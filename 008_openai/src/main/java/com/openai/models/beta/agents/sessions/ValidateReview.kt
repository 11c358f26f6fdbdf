/*
 * Runs validate() on the given Review and returns nothing but Unit.
 */
package com.openai.models.beta.agents.sessions

internal object ValidateReview : (SessionCreateParams.Review) -> Unit {

    override fun invoke(it: SessionCreateParams.Review) {
        it.validate()
    }
}
