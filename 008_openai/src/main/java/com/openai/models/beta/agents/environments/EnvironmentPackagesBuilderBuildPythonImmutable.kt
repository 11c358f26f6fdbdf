/*
 * Passes the list of strings through toImmutable and returns that result as a read-only List.
 */
package com.openai.models.beta.agents.environments

import com.openai.core.toImmutable

internal object EnvironmentPackagesBuilderBuildPythonImmutable : (List<String>) -> List<String> {

    override fun invoke(values: List<String>): List<String> = values.toImmutable()
}
