/*
 * Singleton function object that runs validate() on a given BetaResponseUsage.
 */
package com.openai.models.beta.responses

internal object BetaResponseUsageValidator : (BetaResponseUsage) -> Unit {

    override fun invoke(it: BetaResponseUsage) {
        it.validate()
    }
}
