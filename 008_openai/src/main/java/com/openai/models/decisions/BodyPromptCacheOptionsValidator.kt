/*
 * Adapts PromptCacheOptions.validate() into a function object returning Unit.
 */
package com.openai.models.decisions

internal object BodyPromptCacheOptionsValidator : (DecisionCreateParams.PromptCacheOptions) -> Unit {
    override fun invoke(it: DecisionCreateParams.PromptCacheOptions) { it.validate() }
}
