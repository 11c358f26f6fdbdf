package com.openai.models.live

import java.util.function.Function

private class ToolComputerCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Call only when computer is non-null; throws OpenAIInvalidDataException otherwise.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asComputer())
}
