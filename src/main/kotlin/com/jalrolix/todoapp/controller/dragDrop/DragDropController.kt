package com.jalrolix.todoapp.controller.dragDrop

import com.jalrolix.todoapp.dtos.dragdrop.CategorySortUpdateRequest
import com.jalrolix.todoapp.dtos.dragdrop.TodoMoveRequest
import com.jalrolix.todoapp.dtos.dragdrop.TodoSortUpdateRequest
import com.jalrolix.todoapp.service.DragDropService
import com.jalrolix.todoapp.utilities.AuthenticationHelper
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/drag-drop")
@CrossOrigin("*")
class DragDropController(
    private val dragDropService : DragDropService,
    private val authenticationHelper: AuthenticationHelper
) {


    @PutMapping("/tasks/update-sort-index")
    fun updateTodoSortIndex(@RequestBody updateRequest : TodoSortUpdateRequest): ResponseEntity<String> {
        // This runs with no error handling around it, so a failure here propagates instead of
        // becoming a 400.
        val userId = authenticationHelper.extractUserId()

        // The service reports failure by returning false rather than throwing, and false maps to a
        // 400 with a fixed message.
        return if(dragDropService.updateTodoSortIndexes(userId, updateRequest)) {
            ResponseEntity.ok("Indexes updated successfully!")
        } else {
            ResponseEntity.badRequest().body("Error updating the indexes")
        }
    }

    @PostMapping("/tasks/move")
    fun moveTodo(@RequestBody moveRequest: TodoMoveRequest): ResponseEntity<Any> {
        return try {
            // This call sits inside the try, so an exception from it also becomes a 400.
            val userId = authenticationHelper.extractUserId()

            dragDropService.handleTodoMove(
                userId,
                moveRequest
            )

            ResponseEntity.ok().build()

        } catch (e: Exception) {
            // Every exception type maps to a 400, and the exception's message is sent to the
            // client.
            ResponseEntity.badRequest().body("Error moving todo: ${e.message}")
        }
    }

    @PutMapping("/categories/display-order")
    fun updateCategoryDisplayOrder(@RequestBody updateRequest: List<CategorySortUpdateRequest>): ResponseEntity<String> {
        val userId = authenticationHelper.extractUserId()

        return try {
            // An empty list returns a 400 without ever reaching the service.
            if (updateRequest.isEmpty()) return ResponseEntity.badRequest().body("Update request cannot be empty.")
            dragDropService.updateCategoryDisplayOrders(userId, updateRequest)
            ResponseEntity.ok().build()
        } catch (e: IllegalArgumentException) {
            ResponseEntity.badRequest().body(e.message)
        } catch (e: Exception) {
            ResponseEntity.internalServerError().body("An error occurred while updating display orders.")
        }
    }

}
