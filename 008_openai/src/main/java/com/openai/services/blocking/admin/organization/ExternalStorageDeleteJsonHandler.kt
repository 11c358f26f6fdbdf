package com.openai.services.blocking.admin.organization

import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.openai.core.http.HttpResponse
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.admin.organization.externalstorage.ExternalStorageDeleted

class ExternalStorageDeleteJsonHandler(private val jsonMapper: JsonMapper) : HttpResponse.Handler<Any?> {

    /**
     * Parses the body as ExternalStorageDeleted. Any exception, such as malformed or mismatched
     * JSON, is rethrown as OpenAIInvalidDataException carrying the response headers.
     */
    override fun handle(response: HttpResponse): Any? =
        try {
            jsonMapper.readValue(
                response.body(),
                jacksonTypeRef<ExternalStorageDeleted>(),
            )
        } catch (e: Exception) {
            throw OpenAIInvalidDataException("Error reading response", e)
                .withHeaders(response.headers())
        }
}
