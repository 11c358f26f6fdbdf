/*
 * Returns a fresh mutable copy of the given skills; an empty input yields a new empty list, never
 * the same instance.
 */
package com.openai.models.live

internal object LocalBuilderSkillsCopy :
    (List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill>) ->
        List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill> {

    override fun invoke(
        it: List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill>
    ): List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill> = it.toMutableList()
}
