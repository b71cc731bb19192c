package com.jalrolix.todoapp.model

import com.fasterxml.jackson.annotation.JsonProperty
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

// Persistent per-user preferences and sort preferences.
@Entity
@Table(name = "user_settings")
data class UserSettings(
    @Id
    @Column(name = "user_id")
    val userId: Long,

    @JsonProperty("sidebarOpen")
    @Column(name = "sidebar_open", nullable = false)
    var sidebarOpen: Boolean = true,

    @JsonProperty("sortBacklog")
    @Column(name = "sort_backlog")
    var sortBacklog: String = "updatedAt_desc",

    @JsonProperty("sortInProgressTasks")
    @Column(name = "sort_inprogresstasks")
    var sortInProgressTasks: String = "updatedAt_desc",

    @JsonProperty("sortCompletedTasks")
    @Column(name = "sort_completedtasks")
    var sortCompletedTasks: String = "updatedAt_desc",

    @JsonProperty("sortByUpdatedAt")
    @Column(name = "sort_by_updated_at", nullable = true)
    var sortByUpdatedAt: String? = "updatedAt_desc",

    @JsonProperty("sortByCreatedAt")
    @Column(name = "sort_by_created_at", nullable = true)
    var sortByCreatedAt: String? = "createdAt_desc",

    @JsonProperty("sortByTitle")
    @Column(name = "sort_by_title", nullable = true)
    var sortByTitle: String? = "title_asc",

    @JsonProperty("sortByPriority")
    @Column(name = "sort_by_priority", nullable = true)
    var sortByPriority: String? = "priority_asc",

    @JsonProperty("sortByDueDate")
    @Column(name = "sort_by_due_date", nullable = true)
    var sortByDueDate: String? = "dueDate_asc",

    @JsonProperty("language")
    @Column(name = "language", nullable = false, length = 10)
    var language: String = "en",

    @JsonProperty("sortManual")
    @Column(name = "sort_manual", nullable = false)
    var sortManual: Boolean = false,

    @JsonProperty("isColumnLayout")
    @Column(name = "is_column_layout", nullable = false)
    var isColumnLayout: Boolean = true
)
