package com.openai.models.live

private class ToolChoiceHandlerOnLiveMcpToolChoiceParam(
    private val callback:
        java.util.function.Function<
            ResponsesDelegationConfig.ToolChoice.LiveMcpToolChoiceParam,
            Any?,
        >,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException unless this ToolChoice holds the MCP variant; call only for that
     * variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveMcpToolChoiceParam())
}
