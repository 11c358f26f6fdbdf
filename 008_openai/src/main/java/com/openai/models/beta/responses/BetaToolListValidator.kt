/*
 * Function object calling validate on each tool in list order; an empty list does nothing.
 */
package com.openai.models.beta.responses

internal object BetaToolListValidator : (List<BetaTool>) -> Unit {
    override fun invoke(it: List<BetaTool>) = it.forEach { it.validate() }
}
