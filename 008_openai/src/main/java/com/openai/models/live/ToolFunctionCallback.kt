package com.openai.models.live

import java.util.function.Function

private class ToolFunctionCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Only for a Tool carrying function; otherwise throws OpenAIInvalidDataException.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) = callback.apply(value.asFunction())
}
