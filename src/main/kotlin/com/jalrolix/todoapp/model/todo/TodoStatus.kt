package com.jalrolix.todoapp.model.todo

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * Id is stored as status_id and set by the database on insert; only description may be null.
 */
@Entity
@Table(name = "todo_statuses")
class TodoStatus(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "status_id")
    val statusId: Long = 0,
    @Column(nullable = false)
    val statusCode: String,
    @Column(nullable = false)
    val statusName: String,
    val description: String?
)
