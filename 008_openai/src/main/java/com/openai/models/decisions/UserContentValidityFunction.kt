/*
 * Function object that returns the validity score of user content by calling its validity().
 */
package com.openai.models.decisions

internal object UserContentValidityFunction :
    (DecisionInputMessage.User.Content) -> Int {

    override fun invoke(it: DecisionInputMessage.User.Content) = it.validity()
}
