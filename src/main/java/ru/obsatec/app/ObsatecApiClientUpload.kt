/*
 * Sends a local file as a multipart form upload on the IO dispatcher and returns the attachment
 * from the server's JSON reply; failed statuses throw.
 */
package ru.obsatec.app

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun ObsatecApiClient.upload(
    serverUrl: String,
    token: String,
    file: File,
    mimeType: String?
): AttachmentDto = withContext(Dispatchers.IO) {
    // Without a known MIME type, the part is sent as generic binary.
    val body = file.asRequestBody((mimeType ?: "application/octet-stream").toMediaType())
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, body)
        .build()
    val request = baseRequest(serverUrl, token, "/api/v1/uploads")
        .post(multipart)
        .build()
    http.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw response.toApiException()
        // A missing body is decoded as an empty string rather than null.
        json.decodeFromString(UploadEnvelope.serializer(), response.body?.string().orEmpty()).attachment
    }
}
