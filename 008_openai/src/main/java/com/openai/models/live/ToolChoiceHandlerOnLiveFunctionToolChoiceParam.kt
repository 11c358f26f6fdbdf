package com.openai.models.live

private class ToolChoiceHandlerOnLiveFunctionToolChoiceParam(
    private val callback:
        java.util.function.Function<
            ResponsesDelegationConfig.ToolChoice.LiveFunctionToolChoiceParam,
            Any?,
        >,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException unless this ToolChoice holds the function-tool variant; call
     * only for that variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveFunctionToolChoiceParam())
}
