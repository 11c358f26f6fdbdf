package com.openai.services.blocking.admin.organization

import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.models.admin.organization.externalstorage.ExternalStorageConfiguration
import com.openai.models.admin.organization.externalstorage.ExternalStorageDeleted
import com.openai.models.admin.organization.externalstorage.ExternalStorageListPageResponse

// Response types of ExternalStorage{Create,Retrieve,List,Delete,Validate}JsonHandler.
internal typealias ExternalStorageJsonType1 = ExternalStorageConfiguration
internal typealias ExternalStorageJsonType2 = ExternalStorageConfiguration
internal typealias ExternalStorageJsonType3 = ExternalStorageListPageResponse
internal typealias ExternalStorageJsonType4 = ExternalStorageDeleted
internal typealias ExternalStorageJsonType5 = ExternalStorageConfiguration

/** Serializes a request body value; the initializer of the lazy bytes of the ExternalStorage*JsonBody classes. */
internal class ExternalStorageBodyBytes(
    private val jsonMapper: JsonMapper,
    private val value: Any?,
) : () -> ByteArray {

    override fun invoke(): ByteArray = jsonMapper.writeValueAsBytes(value)
}

internal typealias ExternalStorageCreateBytes = ExternalStorageBodyBytes
internal typealias ExternalStorageDeleteBytes = ExternalStorageBodyBytes
internal typealias ExternalStorageValidateBytes = ExternalStorageBodyBytes
