/*
 * Parses a role-retrieve response body into the type given by RoleRetrieveResponseTypeReference.
 */
package com.openai.services.blocking.admin.organization.projects.groups

import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.core.http.HttpResponse
import com.openai.errors.OpenAIInvalidDataException

internal class RoleRetrieveJsonHandler(private val jsonMapper: JsonMapper) : HttpResponse.Handler<Any?> {

    override fun handle(response: HttpResponse) =
        try {
            jsonMapper.readValue(response.body(), RoleRetrieveResponseTypeReference())
        } catch (e: Exception) {
            // Any read or parse failure is rethrown as OpenAIInvalidDataException, keeping the
            // cause and attaching the response headers.
            throw OpenAIInvalidDataException("Error reading response", e)
                .withHeaders(response.headers())
        }
}
