/*
 * Validates whichever delegation variant is held, calling validate on the client, responses or
 * decisions variant it is given.
 */
package com.openai.models.live

class SessionConfigDelegationValidateVisitor :
    SessionConfig.Delegation.Visitor<Unit> {

    override fun visitClient(client: ClientDelegation) { client.validate() }

    override fun visitResponses(responses: SessionConfig.Delegation.Responses) { responses.validate() }

    override fun visitDecisions(decisions: SessionConfig.Delegation.Decisions) { decisions.validate() }
}
