/*
 * Function object usable wherever a one-argument check is expected; it runs the multi-agent
 * value's validate.
 */
package com.openai.models.beta.responses

internal object MultiAgentValidator :
    (BetaResponsesClientEvent.ResponseCreate.MultiAgent) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.MultiAgent) {
        it.validate()
    }
}
