/*
 * Calls validate on each HostedEnvironmentFileParam in list order; an empty list performs no calls
 * and simply returns.
 */
package com.openai.models.beta.agents.environments

import com.openai.models.beta.agents.HostedEnvironmentFileParam

internal object EnvironmentValidateFiles : (List<HostedEnvironmentFileParam>) -> Unit {

    override fun invoke(values: List<HostedEnvironmentFileParam>) {
        for (item in values) {
            item.validate()
        }
    }
}
