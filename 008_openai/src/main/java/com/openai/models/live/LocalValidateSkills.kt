/*
 * Validates skills in list order; an empty list does nothing, and one skill's exception skips the
 * rest.
 */
package com.openai.models.live

internal object LocalValidateSkills :
    (List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill>) -> Unit {

    override fun invoke(
        it: List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill>
    ) {
        it.forEach { it.validate() }
    }
}
