/*
 * Converts the mutable tool list a builder has collected into a read-only List using toImmutable,
 * so the built allowed-tools choice receives a list that cannot be changed through it.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ToolChoiceLiveAllowedToolsChoiceBuilderBuild :
    (
        MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ) -> List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool> {

    override fun invoke(
        it: MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ): List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool> =
        it.toImmutable()
}
