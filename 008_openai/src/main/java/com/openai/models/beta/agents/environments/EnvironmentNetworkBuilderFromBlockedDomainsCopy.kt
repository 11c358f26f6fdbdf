/*
 * Returns a new mutable list holding the given strings in the same order.
 */
package com.openai.models.beta.agents.environments

internal object EnvironmentNetworkBuilderFromBlockedDomainsCopy : (List<String>) -> List<String> {

    override fun invoke(values: List<String>): List<String> = values.toMutableList()
}
