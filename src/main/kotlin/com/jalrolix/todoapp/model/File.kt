package com.jalrolix.todoapp.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jalrolix.todoapp.model.todo.Todo
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.time.LocalDateTime

// A file attached to a todo, stored with its bytes
@Entity
@Table(name = "files")
class File(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "file_id")
    val fileId: Long = 0,
    @Column(nullable = false)
    val fileName: String,
    @Column(nullable = false)
    val mimeType: String,
    @Column(nullable = false)
    val fileSize: Int,
    @Column(nullable = false)
    val uploadedAt: LocalDateTime = LocalDateTime.now(),
    @Column(nullable = false)
    val fileData: ByteArray,
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "todo_id", nullable = false)
    @JsonIgnore
    val todo: Todo
)
