/*
 * Adapts a Java Function so it runs on a Tool's programmaticToolCalling value.
 */
package com.openai.models.live

import java.util.function.Function

/**
 * Returns whatever the wrapped callback returns, typed only as Any?.
 */
private class ToolProgrammaticToolCallingCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * programmaticToolCalling must be non-null, else throws OpenAIInvalidDataException first.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asProgrammaticToolCalling())
}
