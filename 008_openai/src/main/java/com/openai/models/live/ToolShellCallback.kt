package com.openai.models.live

import java.util.function.Function

private class ToolShellCallback(private val callback: Function<Any?, Any?>) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * shell must be set; throws OpenAIInvalidDataException and the callback never runs.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) = callback.apply(value.asShell())
}
