/*
 * Function object that calls validate on each element in order; an exception from one stops the
 * rest.
 */
package com.openai.models.beta.responses

internal object BetaResponseIncludableListValidator : (List<BetaResponseIncludable>) -> Unit {
    override fun invoke(it: List<BetaResponseIncludable>) = it.forEach { it.validate() }
}
