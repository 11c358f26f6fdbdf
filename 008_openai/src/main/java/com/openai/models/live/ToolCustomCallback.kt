package com.openai.models.live

import java.util.function.Function

private class ToolCustomCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Valid only for the custom variant; a null custom throws OpenAIInvalidDataException.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) = callback.apply(value.asCustom())
}
