/*
 * Calls validate on the given Packages value, discards any result and returns Unit.
 */
package com.openai.models.beta.agents.environments

internal object EnvironmentValidatePackages : (EnvironmentCreateParams.Environment.Packages) -> Unit {

    override fun invoke(value: EnvironmentCreateParams.Environment.Packages) {
        value.validate()
    }
}
