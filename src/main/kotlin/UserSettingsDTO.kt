/*
 * Carries a user's display and task-sorting preferences to and from JSON. Jackson creates
 * instances through the annotated constructor and matches each JSON key to the parameter of the
 * same name.
 */
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Every setting is nullable, and when the class is built in Kotlin without arguments, all settings
 * are null except timeZone, which starts as "UTC". As a data class, instances with equal settings
 * compare equal, and copy can replace single settings.
 */
data class UserSettingsDTO @JsonCreator constructor(
    @JsonProperty("sidebarOpen") val sidebarOpen: Boolean? = null,
    @JsonProperty("sortBacklog") val sortBacklog: String? = null,
    @JsonProperty("sortInProgressTasks") val sortInProgressTasks: String? = null,
    @JsonProperty("sortCompletedTasks") val sortCompletedTasks: String? = null,
    @JsonProperty("sortByUpdatedAt") val sortByUpdatedAt: String? = null,
    @JsonProperty("sortByCreatedAt") val sortByCreatedAt: String? = null,
    @JsonProperty("sortByTitle") val sortByTitle: String? = null,
    @JsonProperty("sortByPriority") val sortByPriority: String? = null,
    @JsonProperty("sortByDueDate") val sortByDueDate: String? = null,
    @JsonProperty("language") val language: String? = null,
    @JsonProperty("sortManual") val sortManual: Boolean? = null,
    @JsonProperty("isColumnLayout") val isColumnLayout: Boolean? = null,
    @JsonProperty("timeZone") val timeZone: String? = "UTC",
    @JsonProperty("isDashboardTabActive") val isDashboardTabActive: Boolean? = null,
    @JsonProperty("sortNewTodosAtTop") val sortNewTodosAtTop: Boolean? = null,
    @JsonProperty("activeDashboardId") val activeDashboardId: Long? = null,
    @JsonProperty("limitTasks") val limitTasks: Boolean? = null,
)
