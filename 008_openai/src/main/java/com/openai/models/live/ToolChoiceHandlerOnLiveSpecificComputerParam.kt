package com.openai.models.live

import com.openai.core.JsonValue

private class ToolChoiceHandlerOnLiveSpecificComputerParam(
    private val callback: java.util.function.Function<JsonValue, Any?>,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException when liveSpecificComputerParam is null, so use only for that
     * variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveSpecificComputerParam())
}
