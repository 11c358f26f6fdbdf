/*
 * Function object that returns the validity score of developer content by calling its validity().
 */
package com.openai.models.decisions

internal object DeveloperContentValidityFunction :
    (DecisionInputMessage.Developer.Content) -> Int {

    override fun invoke(it: DecisionInputMessage.Developer.Content) = it.validity()
}
