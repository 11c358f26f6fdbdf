/*
 * Wraps a value as a JSON request body whose bytes come from apiKeyCreateBodyBytes.
 */
package com.openai.services.blocking.admin.organization.projects.serviceaccounts

import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.core.http.HttpRequestBody
import java.io.InputStream
import java.io.OutputStream

/** @see apiKeyCreateBodyBytes */
internal class ApiKeyCreateJsonBody(
    private val jsonMapper: JsonMapper,
    private val value: Any,
) : HttpRequestBody {

    /**
     * Built once on first use and then reused, so writeTo, content and contentLength all see the
     * same bytes.
     */
    private val bytes: ByteArray by lazy { apiKeyCreateBodyBytes(jsonMapper, value) }

    override fun writeTo(outputStream: OutputStream) {
        outputStream.write(bytes)
    }

    override fun content(): InputStream = bytes.inputStream()

    override fun contentType(): String = "application/json"

    override fun contentLength(): Long = bytes.size.toLong()

    /**
     * Because the bytes are cached, the body can be written any number of times, not just once.
     */
    override fun repeatable(): Boolean = true

    override fun close() {}
}
