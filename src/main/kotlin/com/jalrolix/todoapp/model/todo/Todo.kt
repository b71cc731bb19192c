package com.jalrolix.todoapp.model.todo

import com.fasterxml.jackson.annotation.JsonBackReference
import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.fasterxml.jackson.annotation.ObjectIdGenerators
import com.jalrolix.todoapp.model.Dashboard
import com.jalrolix.todoapp.model.File
import com.jalrolix.todoapp.utilities.Priority
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.JoinTable
import jakarta.persistence.ManyToMany
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.LocalDateTime

@Entity
@Table(name = "todos")
@JsonIdentityInfo(
    generator = ObjectIdGenerators.PropertyGenerator::class,
    property = "todoId"
)
class Todo(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name="todo_id")
    val todoId: Long = 0,
    @Column(name="user_id", nullable = false)
    val userId: Long,
    @Column(nullable = false)
    var title: String,
    var description: String?,
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "status_id", nullable = false)
    var status: TodoStatus,
    @Enumerated(EnumType.STRING)
    @Column(name = "priority")
    var priority: Priority? = Priority.LOW,
    var dueDate: LocalDateTime?,
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "todo")
    var files: MutableList<File> = mutableListOf(),
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
        name = "todo_dashboards",
        joinColumns = [JoinColumn(name = "todo_id")],
        inverseJoinColumns = [JoinColumn(name = "dashboard_id")]
    )
    @JsonBackReference
    var dashboards: MutableSet<Dashboard> = mutableSetOf(),
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
        name = "todo_tags",
        joinColumns = [JoinColumn(name = "todo_id")],
        inverseJoinColumns = [JoinColumn(name = "tag_id")]
    )
    var tags: MutableSet<Tag> = mutableSetOf(),
    @Column(name = "sort_index", nullable = true)
    var sortIndex: Int? = null,
    @Column(nullable = true)
    var content: String?,
    @Column(nullable = false)
    val createdAt: LocalDateTime = LocalDateTime.now(),
    @Column(nullable = false)
    var updatedAt: LocalDateTime = LocalDateTime.now()
)
