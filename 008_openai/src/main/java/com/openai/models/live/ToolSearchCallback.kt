package com.openai.models.live

import java.util.function.Function

private class ToolSearchCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Only for the search variant; null search throws OpenAIInvalidDataException before apply.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) = callback.apply(value.asSearch())
}
