/*
 * Calls validate on a PromptCacheBreakpointTtl given as a check callback for plain text input;
 * exceptions are not caught here.
 */
package com.openai.models.beta.responses

import com.openai.models.PromptCacheBreakpointTtl

private object ValidateResponseInputTextPromptCacheBreakpointTtl :
    (PromptCacheBreakpointTtl) -> Unit {

    override fun invoke(it: PromptCacheBreakpointTtl) {
        it.validate()
    }
}
