/*
 * Parses an API-key-create response body into the type given by ApiKeyCreateResponseTypeReference.
 */
package com.openai.services.blocking.admin.organization.projects.serviceaccounts

import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.core.http.HttpResponse
import com.openai.errors.OpenAIInvalidDataException

internal class ApiKeyCreateJsonHandler(private val jsonMapper: JsonMapper) : HttpResponse.Handler<Any?> {

    override fun handle(response: HttpResponse) =
        try {
            jsonMapper.readValue(response.body(), ApiKeyCreateResponseTypeReference())
        } catch (e: Exception) {
            // Any read or parse failure is rethrown as OpenAIInvalidDataException, keeping the
            // original cause and attaching the response headers.
            throw OpenAIInvalidDataException("Error reading response", e)
                .withHeaders(response.headers())
        }
}
