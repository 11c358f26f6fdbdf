package com.openai.models.live

import java.util.function.Function

private class ToolNamespaceCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Requires namespace to be set; a null value throws OpenAIInvalidDataException here.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) = callback.apply(value.asNamespace())
}
