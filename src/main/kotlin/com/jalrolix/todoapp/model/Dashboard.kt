package com.jalrolix.todoapp.model

import com.jalrolix.todoapp.model.todo.Todo
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.ManyToMany
import jakarta.persistence.Table
import java.time.LocalDateTime

@Entity
@Table(name = "dashboards")
class Dashboard(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "dashboard_id")
    val dashboardId: Long = 0,
    @Column(name = "user_id", nullable = false)
    val userId: Long,
    @Column(nullable = false)
    var name: String,
    @Column(name = "is_default", nullable = false)
    val isDefault: Boolean = false,
    @ManyToMany(mappedBy = "dashboards")
    val tasks: MutableSet<Todo> = mutableSetOf(),
    @Column(nullable = false)
    val createdAt: LocalDateTime = LocalDateTime.now(),
    @Column(nullable = false)
    var updatedAt: LocalDateTime = LocalDateTime.now()
)
