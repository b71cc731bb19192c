/*
 * Stores, signs and deletes profile-picture objects in Google Cloud Storage. The client is built
 * once at construction from the configured host, project id and service-account key file, so an
 * unreadable key file makes bean creation fail. Uploads go under a per-user prefix, and the
 * returned URL is the bucket URL plus the object name. getSignedUrlForImage strips that bucket URL
 * off again to find the object, so both methods depend on the same companion values.
 */
package com.jalrolix.todoapp.service

import com.google.auth.oauth2.ServiceAccountCredentials
import com.google.cloud.storage.BlobInfo
import com.google.cloud.storage.Storage
import com.google.cloud.storage.StorageOptions
import com.jalrolix.todoapp.utilities.defaultProfilePictureImageUrl
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.multipart.MultipartFile

// Profile pictures in Google Cloud Storage, one folder per user in the bucket of defaultProfilePictureImageUrl
@Service
class GoogleStorageService(
    @Value("\${gcs.endpoint}") private val endpoint: String,
    @Value("\${gcs.project-id}") projectId: String,
    @Value("\${gcs.credentials-file}") credentialsFile: String
) {
    private val storage: Storage = StorageOptions.newBuilder()
        .setHost(endpoint)
        .setProjectId(projectId)
        .setCredentials(FileInputStream(credentialsFile).use { ServiceAccountCredentials.fromStream(it) })
        .build()
        .service

    // Stores the image and answers its URL, in the form of defaultProfilePictureImageUrl
    fun uploadFile(userId: Long, file: MultipartFile): String {
        val objectName = "${userFolder(userId)}${file.originalFilename ?: "profile-picture"}"
        val blobInfo = BlobInfo.newBuilder(bucketName, objectName).setContentType(file.contentType).build()
        // The whole file is read into memory as bytes and written in one call.
        storage.create(blobInfo, file.bytes)
        return "$bucketUrl/$objectName"
    }

    // A time-limited URL that reads the stored image, or null when signing fails
    fun getSignedUrlForImage(imageUrl: String): String? {
        return try {
            // A URL that does not start with the bucket URL is used unchanged as the object name.
            val blobInfo = BlobInfo.newBuilder(bucketName, imageUrl.removePrefix("$bucketUrl/")).build()
            // The signed URL uses V4 signing, lasts 15 minutes and carries the configured host, so
            // it points at the same endpoint the client uses.
            storage.signUrl(
                blobInfo, 15, TimeUnit.MINUTES,
                Storage.SignUrlOption.withV4Signature(),
                Storage.SignUrlOption.withHostName(endpoint)
            ).toString()
        } catch (e: Exception) {
            // Any exception while signing is swallowed and becomes null.
            null
        }
    }

    fun getDefaultProfilePicture(): String = defaultProfilePictureImageUrl

    fun deleteUserFiles(userId: Long) {
        // iterateAll walks every result page, and each object under the user's prefix is deleted
        // one by one. A user with no uploads deletes nothing.
        storage.list(bucketName, Storage.BlobListOption.prefix(userFolder(userId)))
            .iterateAll()
            .forEach { storage.delete(it.blobId) }
    }

    /**
     * The trailing slash keeps user 4's prefix from also matching objects of user 42.
     */
    private fun userFolder(userId: Long) = "$PROFILE_PICTURES_FOLDER/$userId/"

    private companion object {
        const val PROFILE_PICTURES_FOLDER = "todo-service/profilepictures"
        val bucketUrl = defaultProfilePictureImageUrl.substringBefore("/$PROFILE_PICTURES_FOLDER/")
        val bucketName = bucketUrl.substringAfterLast("/")
    }
}
