/*
 * Adapts PromptCacheOptions.Mode.validate() into a function object that returns Unit.
 */
package com.openai.models.decisions

internal object PromptCacheOptionsModeValidator : (DecisionCreateParams.PromptCacheOptions.Mode) -> Unit {
    override fun invoke(it: DecisionCreateParams.PromptCacheOptions.Mode) { it.validate() }
}
