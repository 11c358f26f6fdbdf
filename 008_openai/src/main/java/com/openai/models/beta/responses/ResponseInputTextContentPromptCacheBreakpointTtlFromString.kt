/*
 * Parses a raw string into a PromptCacheBreakpointTtl with its of factory, then wraps the result
 * in a JsonField. Callers can pass plain text wherever that field type is needed.
 */
package com.openai.models.beta.responses

import com.openai.core.JsonField
import com.openai.models.PromptCacheBreakpointTtl

private object ResponseInputTextContentPromptCacheBreakpointTtlFromString :
    (String) -> JsonField<PromptCacheBreakpointTtl> {

    override fun invoke(it: String): JsonField<PromptCacheBreakpointTtl> =
        JsonField.of(PromptCacheBreakpointTtl.of(it))
}
