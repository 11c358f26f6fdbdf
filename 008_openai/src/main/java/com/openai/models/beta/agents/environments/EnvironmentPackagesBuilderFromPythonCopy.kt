/*
 * Copies the given strings into a new mutable list, keeping their order.
 */
package com.openai.models.beta.agents.environments

internal object EnvironmentPackagesBuilderFromPythonCopy : (List<String>) -> List<String> {

    override fun invoke(values: List<String>): List<String> = values.toMutableList()
}
