package com.openai.models.live

import java.util.function.Function

private class ToolImageGenerationCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * imageGeneration must be set, or throws OpenAIInvalidDataException before callback runs.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asImageGeneration())
}
