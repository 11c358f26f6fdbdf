/*
 * Turns a delegation into a validity score by forwarding to the held variant's validity method; a
 * variant it does not know, given as raw JSON, counts zero.
 */
package com.openai.models.live

import com.openai.core.JsonValue

class SessionResourceDelegationValidityVisitor :
    SessionResource.Delegation.Visitor<Int> {

    override fun visitClient(client: ClientDelegation) = client.validity()

    override fun visitResponses(responses: SessionResource.Delegation.Responses) =
        responses.validity()

    override fun visitDecisions(decisions: SessionResource.Delegation.Decisions) =
        decisions.validity()

    override fun unknown(json: JsonValue?) = 0
}
