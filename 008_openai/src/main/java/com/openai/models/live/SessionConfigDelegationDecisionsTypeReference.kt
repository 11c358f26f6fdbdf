/*
 * Captures the full generic type SessionConfig.Delegation.Decisions so Jackson can deserialize
 * into it.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class SessionConfigDelegationDecisionsTypeReference :
    TypeReference<SessionConfig.Delegation.Decisions>()
