/*
 * Stores one user's display preferences as a database row and as JSON. Each constructor parameter
 * is a persistent field: the Column annotation maps it to a snake_case column, and the
 * JsonProperty annotation fixes its JSON key to the Kotlin property name. Constructor defaults
 * give a new row its starting values, so a caller only needs to pass userId. Sort preferences are
 * strings made of a field name and a direction, such as "updatedAt_desc". The five sortBy fields
 * and activeDashboardId may be null in both Kotlin and the database.
 */
package com.jalrolix.todoapp.model

import com.fasterxml.jackson.annotation.JsonProperty
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * userId is the primary key and has no generated-value annotation, so the caller sets it and each
 * user has at most one row. Where nullable = false is set, the database rejects nulls. language is
 * limited to 10 characters and timeZone to 50.
 */
@Entity
@Table(name = "user_settings")
class UserSettings(
    @Id
    @Column(name = "user_id")
    val userId: Long,
    @JsonProperty("sidebarOpen")
    @Column(name = "sidebar_open", nullable = false)
    var sidebarOpen: Boolean = true,
    @JsonProperty("sortBacklog")
    @Column(name = "sort_backlog")
    var sortBacklog: String = "updatedAt_desc", // Default sort order for backlog
    @JsonProperty("sortInProgressTasks")
    @Column(name = "sort_inprogresstasks")
    var sortInProgressTasks: String = "updatedAt_desc", // Default sort order for in-progress tasks
    @JsonProperty("sortCompletedTasks")
    @Column(name = "sort_completedtasks")
    var sortCompletedTasks: String = "updatedAt_desc", // Default sort order for completed tasks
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
    var language: String = "en", // Default language
    @JsonProperty("sortManual")
    @Column(name = "sort_manual", nullable = false)
    var sortManual: Boolean = true, // Default manual sort
    @JsonProperty("isColumnLayout")
    @Column(name = "is_column_layout", nullable = false)
    var isColumnLayout: Boolean = true, // Default column layout
    @JsonProperty("timeZone")
    @Column(name = "time_zone", nullable = false, length = 50)
    var timeZone: String = "UTC", // Default time zone
    @JsonProperty("isDashboardTabActive")
    @Column(name = "is_dashboard_tab_active", nullable = false)
    var isDashboardTabActive: Boolean = true, // Default dashboard tab active
    @JsonProperty("sortNewTodosAtTop")
    @Column(name = "sort_New_Todos_At_Top", nullable = false)
    var sortNewTodosAtTop: Boolean = true, // Default sorting new todos at top
    @JsonProperty("activeDashboardId")
    @Column(name = "active_dashboard_id", nullable = true)
    var activeDashboardId: Long? = null, // Nullable value
    @JsonProperty("limitTasks")
    @Column(name = "limit_tasks", nullable = false)
    var limitTasks: Boolean = false // Default value for limit tasks
)
