package com.openai.models.live

import com.openai.core.JsonValue

private class ToolChoiceHandlerOnLiveSpecificProgrammaticToolCallingParam(
    private val callback: java.util.function.Function<JsonValue, Any?>,
) : (ResponsesDelegationConfig.ToolChoice) -> Any? {

    /**
     * Throws OpenAIInvalidDataException when liveSpecificProgrammaticToolCallingParam is null, so use
     * only for that variant.
     */
    override fun invoke(value: ResponsesDelegationConfig.ToolChoice): Any? =
        callback.apply(value.asLiveSpecificProgrammaticToolCallingParam())
}
