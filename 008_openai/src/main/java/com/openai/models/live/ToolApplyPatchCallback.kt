package com.openai.models.live

import java.util.function.Function

private class ToolApplyPatchCallback(
    private val callback: Function<Any?, Any?>,
) : (ResponsesDelegationConfig.Tool) -> Any? {

    /**
     * Only for a Tool holding applyPatch; otherwise throws OpenAIInvalidDataException.
     */
    override fun invoke(value: ResponsesDelegationConfig.Tool) =
        callback.apply(value.asApplyPatch())
}
