/*
 * Calls validate on the given Network value, discards any result and returns Unit.
 */
package com.openai.models.beta.agents.environments

internal object EnvironmentValidateNetwork : (EnvironmentCreateParams.Environment.Network) -> Unit {

    override fun invoke(value: EnvironmentCreateParams.Environment.Network) {
        value.validate()
    }
}
