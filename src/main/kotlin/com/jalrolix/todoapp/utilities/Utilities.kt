package com.jalrolix.todoapp.utilities

import com.jalrolix.todoapp.dtos.FileDTO
import com.jalrolix.todoapp.dtos.TodoDTO
import com.jalrolix.todoapp.model.todo.Todo
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder

val DEFAULT_USER_DASHBOARD_NAME = "Default"
const val defaultProfilePictureImageUrl = "https://storage.cloud.google.com/todo-service_profile-pictures/todo-service/profilepictures/default.png"
const val RESET_URL_LINK = "https://app.todo-service.example/reset-password?token="
const val taskBuddyPostMail = "post@todo-service.example"

fun encodePassword(rawPassword: String): String {
    // A fresh encoder with default strength is built per call; bcrypt adds a random salt, so the
    // same password hashes differently each time.
    return BCryptPasswordEncoder().encode(rawPassword).toString()
}

fun parseDateToUTC(dateString: String): LocalDateTime {
    val formatter = DateTimeFormatter.ISO_DATE_TIME
    val localDateTime = LocalDateTime.parse(dateString, formatter)

    // Any offset in the string is dropped by LocalDateTime.parse, and the wall-clock time is read
    // in the JVM's default zone; e.g. "10:00" on a UTC+2 host becomes 08:00.
    return localDateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()
}

fun convertToLocalDateTimeInUTC(localDateTime: LocalDateTime): LocalDateTime {
    // Attaching UTC and detaching it again returns the same wall-clock value; no shift happens.
    return localDateTime.atZone(ZoneOffset.UTC).toLocalDateTime()
}

fun convertToUserTimeZone(utcDateTime: LocalDateTime, userTimeZone: ZoneId): LocalDateTime {
    // The input is read as UTC; e.g. 12:00 converted to a UTC+2 zone gives 14:00.
    return utcDateTime.atZone(ZoneOffset.UTC).withZoneSameInstant(userTimeZone).toLocalDateTime()
}

/**
 * Only calendar dates are compared, with no zone conversion, so due 01:00 against now 23:00 the
 * day before yields "Due Tomorrow"; past dates and those four or more days ahead yield null.
 */
fun categorizeDueDate(dueDate: LocalDateTime?, nowInUTC: LocalDateTime, dueSoonThreshold: LocalDateTime): String? {
    return when {
        dueDate == null -> null
        dueDate.toLocalDate().isEqual(nowInUTC.toLocalDate()) -> "Due Today"
        dueDate.toLocalDate().isEqual(nowInUTC.toLocalDate().plusDays(1)) -> "Due Tomorrow"
        dueDate.toLocalDate().isEqual(nowInUTC.toLocalDate().plusDays(2)) -> "Due in 2 Days"
        dueDate.toLocalDate().isEqual(nowInUTC.toLocalDate().plusDays(3)) -> "Due in 3 Days"
        else -> null
    }
}

fun convertToTodoDTO(todo: Todo, userTimeZone: ZoneId): TodoDTO {
    val tagValues = todo.tags.map { it.name }
    val dashboardIds = todo.dashboards.map { it.dashboardId }
    val files = todo.files.map { file ->
        FileDTO(
            fileId = file.fileId,
            fileName = file.fileName,
            mimeType = file.mimeType,
            fileSize = file.fileSize,
            uploadedAt = convertToUserTimeZone(file.uploadedAt, userTimeZone),
            fileData = file.fileData
        )
    }

    // Only createdAt, updatedAt and file upload times are shifted to the user's zone; dueDate is
    // copied unchanged.
    return TodoDTO(
        todoId = todo.todoId,
        title = todo.title,
        description = todo.description,
        status = todo.status,
        priority = todo.priority?.displayName(),
        dueDate = todo.dueDate,
        createdAt = convertToUserTimeZone(todo.createdAt, userTimeZone),
        updatedAt = convertToUserTimeZone(todo.updatedAt, userTimeZone),
        files = files,
        content = todo.content,
        tags = tagValues,
        sortIndex = todo.sortIndex,
        dashboardIds = dashboardIds
    )
}

/**
 * Same mapping as convertToTodoDTO, but every timestamp keeps its stored value with no zone shift.
 */
fun easyConvertToTodoDTO(todo: Todo): TodoDTO {
    val tagValues = todo.tags.map { it.name }
    val dashboardIds = todo.dashboards.map { it.dashboardId }
    val files = todo.files.map { file ->
        FileDTO(
            fileId = file.fileId,
            fileName = file.fileName,
            mimeType = file.mimeType,
            fileSize = file.fileSize,
            uploadedAt = file.uploadedAt,
            fileData = file.fileData
        )
    }

    return TodoDTO(
        todoId = todo.todoId,
        title = todo.title,
        description = todo.description,
        status = todo.status,
        priority = todo.priority?.displayName(),
        dueDate = todo.dueDate,
        createdAt = todo.createdAt,
        updatedAt = todo.updatedAt,
        files = files,
        content = todo.content,
        tags = tagValues,
        sortIndex = todo.sortIndex,
        dashboardIds = dashboardIds
    )
}
