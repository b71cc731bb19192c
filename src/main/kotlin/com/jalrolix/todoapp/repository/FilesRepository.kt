package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.File
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface FilesRepository : JpaRepository<File, Long> {
    fun findByTodo_TodoId(todoId: Long): List<File>
    fun existsByFileNameAndTodo_TodoId(fileName: String, todoId: Long): Boolean
}
