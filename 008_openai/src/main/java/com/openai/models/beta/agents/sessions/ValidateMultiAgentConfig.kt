/*
 * Function object that calls a MultiAgentConfigParam's own validate(); exceptions reach the caller
 * without being caught.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.MultiAgentConfigParam

internal object ValidateMultiAgentConfig : (MultiAgentConfigParam) -> Unit {

    override fun invoke(it: MultiAgentConfigParam) {
        it.validate()
    }
}
