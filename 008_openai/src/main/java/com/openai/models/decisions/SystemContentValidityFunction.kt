/*
 * Function object that returns the validity score of system content by calling its validity().
 */
package com.openai.models.decisions

internal object SystemContentValidityFunction :
    (DecisionInputMessage.System.Content) -> Int {

    override fun invoke(it: DecisionInputMessage.System.Content) = it.validity()
}
