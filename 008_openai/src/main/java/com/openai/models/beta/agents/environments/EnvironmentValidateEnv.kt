/*
 * Calls validate on the given Env value, discarding any result, and returns Unit.
 */
package com.openai.models.beta.agents.environments

internal object EnvironmentValidateEnv : (EnvironmentCreateParams.Environment.Env) -> Unit {

    override fun invoke(value: EnvironmentCreateParams.Environment.Env) {
        value.validate()
    }
}
