/*
 * Holds the generic type SessionResource.Delegation.Decisions so Jackson can build that type when
 * deserializing.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class SessionResourceDelegationDecisionsTypeReference :
    TypeReference<SessionResource.Delegation.Decisions>()
