package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.File
import com.jalrolix.todoapp.repository.FilesRepository
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class FilesService(private val filesRepository: FilesRepository) {

    fun getFilesByTodoId(todoId: Long): List<File> {
        return filesRepository.findByTodo_TodoId(todoId)
    }
    fun fileExists(filename: String, todoId: Long): Boolean {
        return filesRepository.existsByFileNameAndTodo_TodoId(filename, todoId)
    }

    @Transactional
    fun deleteFilesByIds(fileIds: List<Long>) {
        try {
            // Ids without a stored row are skipped. Any failure is rethrown as a RuntimeException,
            // so Spring rolls back the whole batch.
            fileIds.forEach { fileId ->
                val file = filesRepository.findById(fileId)
                file.ifPresent {
                    filesRepository.delete(it)
                }
            }
        } catch (e: Exception) {
            throw RuntimeException("Failed to delete files: ${e.message}", e)
        }
    }

    @Transactional
    fun saveFile(file: File): File {
        return filesRepository.save(file)
    }

    @Transactional
    fun deleteFile(fileId: Long) {
        filesRepository.deleteById(fileId)
    }

    fun deleteFilesByTodoId(todoId: Long) {
        val files = filesRepository.findByTodo_TodoId(todoId)
        filesRepository.deleteAll(files)
    }
}
