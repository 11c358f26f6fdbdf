/*
 * Serves a JSON request body whose bytes are computed once, on first use, from the given mapper
 * and value, then shared by every read method.
 */
package com.openai.services.blocking.admin.organization

import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.core.http.HttpRequestBody
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream

class ExternalStorageValidateJsonBody(
    jsonMapper: JsonMapper,
    value: Any?,
) : HttpRequestBody {

    /**
     * Default lazy mode is synchronized, so concurrent first reads serialize only once.
     */
    private val bytes: ByteArray by lazy(ExternalStorageBodyBytes(jsonMapper, value))

    override fun writeTo(outputStream: OutputStream) {
        outputStream.write(bytes)
    }

    override fun content(): InputStream = ByteArrayInputStream(bytes)

    override fun contentType(): String = "application/json"

    override fun contentLength(): Long = bytes.size.toLong()

    /**
     * True because content() opens a fresh stream over the same cached bytes each time.
     */
    override fun repeatable(): Boolean = true

    override fun close() {}
}
