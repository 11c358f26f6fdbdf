/*
 * Can be used as a plain function: invoking it calls validate() on the given Compaction.
 */
package com.openai.models.beta.agents.sessions

internal object ValidateCompaction : (SessionCreateParams.Agent.Compaction) -> Unit {

    override fun invoke(it: SessionCreateParams.Agent.Compaction) {
        it.validate()
    }
}
