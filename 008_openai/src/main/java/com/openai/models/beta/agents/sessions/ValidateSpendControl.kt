/*
 * Calls validate() on a SpendControl; any exception propagates to the caller.
 */
package com.openai.models.beta.agents.sessions

internal object ValidateSpendControl : (SessionCreateParams.SpendControl) -> Unit {

    override fun invoke(it: SessionCreateParams.SpendControl) {
        it.validate()
    }
}
