package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.todo.Tag
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface TagRepository : JpaRepository<Tag, Long> {
    /**
     * Returns null when no tag has that name.
     */
    fun findByName(name: String): Tag?
    @Query("SELECT DISTINCT tg.name FROM Todo t JOIN t.tags tg WHERE t.userId = :userId")
    fun findAllDistinctTagsByUserId(@Param("userId") userId: Long): MutableList<String>
}
