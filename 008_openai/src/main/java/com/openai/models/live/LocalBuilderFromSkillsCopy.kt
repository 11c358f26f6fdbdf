/*
 * Function object that copies a skill list into a new mutable list, so later edits to the copy
 * leave the caller's list untouched.
 */
package com.openai.models.live

internal object LocalBuilderFromSkillsCopy :
    (List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill>) ->
        List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill> {

    override fun invoke(
        it: List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill>
    ): List<ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local.Skill> = it.toMutableList()
}
