/*
 * Wraps the string in a PromptCacheBreakpointTtl via of, then in JsonField.of, turning plain text
 * into a typed field for text input.
 */
package com.openai.models.beta.responses

import com.openai.core.JsonField
import com.openai.models.PromptCacheBreakpointTtl

private object ResponseInputTextPromptCacheBreakpointTtlFromString :
    (String) -> JsonField<PromptCacheBreakpointTtl> {

    override fun invoke(it: String): JsonField<PromptCacheBreakpointTtl> =
        JsonField.of(PromptCacheBreakpointTtl.of(it))
}
