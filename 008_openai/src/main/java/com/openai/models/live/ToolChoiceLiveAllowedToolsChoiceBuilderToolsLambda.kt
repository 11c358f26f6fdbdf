/*
 * Copies a supplied tool list into a new MutableList; an empty input gives an empty list that
 * still accepts later additions without touching the input.
 */
package com.openai.models.live

private object ToolChoiceLiveAllowedToolsChoiceBuilderToolsLambda :
    (
        List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ) -> MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool> {

    override fun invoke(
        it: List<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool>
    ): MutableList<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool> =
        it.toMutableList()
}
