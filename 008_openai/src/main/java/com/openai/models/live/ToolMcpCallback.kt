package com.openai.models.live

import java.util.function.Function

private class ToolMcpCallback(private val callback: Function<Any?, Any?>) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Call only when mcp is non-null; throws OpenAIInvalidDataException otherwise.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) = callback.apply(value.asTypedMcp())
}
