/*
 * Jackson type token used to deserialize the Decisions delegation variant.
 */
package com.openai.models.live.sessions

import com.fasterxml.jackson.core.type.TypeReference

class DecisionsTypeRef :
    TypeReference<SessionAcceptParams.Session.Delegation.Decisions>()
