/*
 * Scores a delegation by returning the validity of whichever known variant it holds; a variant it
 * does not recognize, seen only as raw JSON, scores zero.
 */
package com.openai.models.live

import com.openai.core.JsonValue

class SessionConfigDelegationValidityVisitor :
    SessionConfig.Delegation.Visitor<Int> {

    override fun visitClient(client: ClientDelegation) = client.validity()

    override fun visitResponses(responses: SessionConfig.Delegation.Responses) =
        responses.validity()

    override fun visitDecisions(decisions: SessionConfig.Delegation.Decisions) =
        decisions.validity()

    override fun unknown(json: JsonValue?) = 0
}
