/*
 * Copies an existing tool list into a new MutableList with toMutableList, so a builder can append
 * tools without changing the list it started from.
 */
package com.openai.models.live

private object ToolChoiceLiveAllowedToolsChoiceBuilderFromLambda :
    (
        List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ) -> MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool> {

    override fun invoke(
        it: List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ): MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool> =
        it.toMutableList()
}
