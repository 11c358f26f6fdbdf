/*
 * Calls validate on each SetupCommandParam in list order; an empty list performs no calls at all.
 */
package com.openai.models.beta.agents.environments

import com.openai.models.beta.agents.SetupCommandParam

internal object EnvironmentValidateSetupCommands : (List<SetupCommandParam>) -> Unit {

    override fun invoke(values: List<SetupCommandParam>) {
        for (item in values) {
            item.validate()
        }
    }
}
