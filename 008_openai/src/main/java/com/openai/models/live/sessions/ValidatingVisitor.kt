/*
 * Validates a delegation by calling validate() on whichever variant it is dispatched to: client,
 * responses or decisions. Unlike DelegationValidity, it overrides no unknown handler.
 */
package com.openai.models.live.sessions

import com.openai.models.live.ClientDelegation

class ValidatingVisitor internal constructor() : SessionAcceptParams.Session.Delegation.Visitor<Unit> {

    override fun visitClient(client: ClientDelegation) {
        client.validate()
    }

    override fun visitResponses(responses: SessionAcceptParams.Session.Delegation.Responses) {
        responses.validate()
    }

    override fun visitDecisions(decisions: SessionAcceptParams.Session.Delegation.Decisions) {
        decisions.validate()
    }
}
