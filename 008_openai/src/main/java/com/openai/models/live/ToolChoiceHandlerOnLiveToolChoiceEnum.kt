package com.openai.models.live

private class ToolChoiceHandlerOnLiveToolChoiceEnum(
    private val callback:
        java.util.function.Function<
            ResponsesDelegationConfig.ToolChoice.LiveToolChoiceEnum,
            Any?,
        >,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException unless this ToolChoice holds the enum variant; call only for
     * that variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveToolChoiceEnum())
}
