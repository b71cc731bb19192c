/*
 * Bundles a file's identity, type, size and upload time with its raw bytes.
 */
package com.jalrolix.todoapp.dtos

import java.time.LocalDateTime

data class FileDTO(
    val fileId: Long,
    val fileName: String,
    val mimeType: String,
    val fileSize: Int,
    val uploadedAt: LocalDateTime,
    val fileData: ByteArray
)
