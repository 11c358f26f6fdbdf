/*
 * Calls validate on each HostedSkillParam in list order; an empty list performs no calls at all.
 */
package com.openai.models.beta.agents.environments

import com.openai.models.beta.agents.HostedSkillParam

internal object EnvironmentValidateSkills : (List<HostedSkillParam>) -> Unit {

    override fun invoke(values: List<HostedSkillParam>) {
        for (item in values) {
            item.validate()
        }
    }
}
