/*
 * Adapts a delegation to a function that returns its validity() score.
 */
package com.openai.models.live.sessions

private object ValidityOf : (SessionAcceptParams.Session.Delegation) -> Int {
    override fun invoke(it: SessionAcceptParams.Session.Delegation) = it.validity()
}
