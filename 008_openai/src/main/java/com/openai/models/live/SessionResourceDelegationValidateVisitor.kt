/*
 * Runs validate on whichever delegation variant is present, whether client, responses or
 * decisions, by forwarding to that variant's own method.
 */
package com.openai.models.live

class SessionResourceDelegationValidateVisitor :
    SessionResource.Delegation.Visitor<Unit> {

    override fun visitClient(client: ClientDelegation) { client.validate() }

    override fun visitResponses(responses: SessionResource.Delegation.Responses) { responses.validate() }

    override fun visitDecisions(decisions: SessionResource.Delegation.Decisions) { decisions.validate() }
}
