package com.openai.models.live

import java.util.function.Function

private class ToolWebSearchCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Call only when webSearch is non-null; otherwise throws OpenAIInvalidDataException.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asWebSearch())
}
