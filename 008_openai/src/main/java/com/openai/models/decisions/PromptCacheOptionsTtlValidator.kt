/*
 * Adapts PromptCacheOptions.Ttl.validate() into a function object that returns Unit.
 */
package com.openai.models.decisions

internal object PromptCacheOptionsTtlValidator : (DecisionCreateParams.PromptCacheOptions.Ttl) -> Unit {
    override fun invoke(it: DecisionCreateParams.PromptCacheOptions.Ttl) { it.validate() }
}
