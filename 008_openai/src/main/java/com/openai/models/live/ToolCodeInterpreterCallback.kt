package com.openai.models.live

import java.util.function.Function

private class ToolCodeInterpreterCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Requires codeInterpreter to be set, else throws OpenAIInvalidDataException.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asCodeInterpreter())
}
