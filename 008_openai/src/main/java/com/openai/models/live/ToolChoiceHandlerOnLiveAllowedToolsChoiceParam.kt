package com.openai.models.live

private class ToolChoiceHandlerOnLiveAllowedToolsChoiceParam(
    private val callback:
        java.util.function.Function<
            ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam,
            Any?,
        >,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException unless this ToolChoice holds the allowed-tools variant; call
     * only for that variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveAllowedToolsChoiceParam())
}
