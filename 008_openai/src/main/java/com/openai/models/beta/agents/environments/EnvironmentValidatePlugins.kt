/*
 * Calls validate on each HostedPluginParam in list order; an empty list performs no calls at all.
 */
package com.openai.models.beta.agents.environments

import com.openai.models.beta.agents.HostedPluginParam

internal object EnvironmentValidatePlugins : (List<HostedPluginParam>) -> Unit {

    override fun invoke(values: List<HostedPluginParam>) {
        for (item in values) {
            item.validate()
        }
    }
}
