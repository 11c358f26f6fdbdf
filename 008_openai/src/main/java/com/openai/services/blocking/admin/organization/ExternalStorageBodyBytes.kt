package com.openai.services.blocking.admin.organization

import com.fasterxml.jackson.databind.json.JsonMapper

/** Serializes a request body value; the initializer of the lazy bytes of the ExternalStorage*JsonBody classes. */
internal class ExternalStorageBodyBytes(
    private val jsonMapper: JsonMapper,
    private val value: Any?,
) : () -> ByteArray {

    override fun invoke(): ByteArray = jsonMapper.writeValueAsBytes(value)
}
