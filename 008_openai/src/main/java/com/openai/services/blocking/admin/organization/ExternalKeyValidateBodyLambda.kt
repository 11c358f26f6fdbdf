/*
 * Callback that, given a map of JSON values, sets the captured request builder's body to an
 * ExternalKeyValidateJsonBody holding those values.
 */
package com.openai.services.blocking.admin.organization

import com.openai.core.JsonValue
import com.openai.core.http.HttpRequest

internal class ExternalKeyValidateBodyLambda(
    private val requestBuilder: HttpRequest.Builder,
    private val `owner`: ExternalKeyServiceImpl.WithRawResponseImpl,
) : (Map<String, JsonValue>) -> Unit {
    override operator fun invoke(values: Map<String, JsonValue>) {
        // The mapper is read from the owner on each call, not captured when the callback is built.
        val jsonMapper = `owner`.clientOptions.jsonMapper
        requestBuilder.body(ExternalKeyValidateJsonBody(jsonMapper, values))
    }
}
