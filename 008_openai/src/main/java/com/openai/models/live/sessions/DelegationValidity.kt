/*
 * Scores a delegation by forwarding to the validity() count of whichever variant it holds: client,
 * responses or decisions.
 */
package com.openai.models.live.sessions

import com.openai.core.JsonValue
import com.openai.models.live.ClientDelegation

class DelegationValidity internal constructor() : SessionAcceptParams.Session.Delegation.Visitor<Int> {

    override fun visitClient(client: ClientDelegation) = client.validity()

    override fun visitResponses(responses: SessionAcceptParams.Session.Delegation.Responses) =
        responses.validity()

    override fun visitDecisions(decisions: SessionAcceptParams.Session.Delegation.Decisions) =
        decisions.validity()

    /**
     * Unrecognized delegation JSON contributes nothing, so it scores 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
