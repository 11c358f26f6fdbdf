package com.openai.models.live

private class ToolChoiceHandlerOnLiveSpecificCustomToolParam(
    private val callback:
        java.util.function.Function<
            ResponsesDelegationConfig.ToolChoice.LiveSpecificCustomToolParam,
            Any?,
        >,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException unless this ToolChoice holds the custom-tool variant; call only
     * for that variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveSpecificCustomToolParam())
}
