/*
 * Calls validate on the given Desktop value, discards any result and returns Unit.
 */
package com.openai.models.beta.agents.environments

internal object EnvironmentValidateDesktop : (EnvironmentCreateParams.Environment.Desktop) -> Unit {

    override fun invoke(value: EnvironmentCreateParams.Environment.Desktop) {
        value.validate()
    }
}
