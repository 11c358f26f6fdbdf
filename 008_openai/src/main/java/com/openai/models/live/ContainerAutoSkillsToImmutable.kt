/*
 * Function object that hands a list of ContainerAuto Skill entries to toImmutable and returns its
 * result, adding no checks of its own.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ContainerAutoSkillsToImmutable :
    (List<ResponsesDelegationConfig.Tool.Shell.Environment.ContainerAuto.Skill>) -> List<ResponsesDelegationConfig.Tool.Shell.Environment.ContainerAuto.Skill> {

    override fun invoke(it: List<ResponsesDelegationConfig.Tool.Shell.Environment.ContainerAuto.Skill>) = it.toImmutable()
}
