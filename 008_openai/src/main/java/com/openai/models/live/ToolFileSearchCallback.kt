package com.openai.models.live

import java.util.function.Function

private class ToolFileSearchCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * fileSearch must be present; throws OpenAIInvalidDataException when it is null.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asFileSearch())
}
