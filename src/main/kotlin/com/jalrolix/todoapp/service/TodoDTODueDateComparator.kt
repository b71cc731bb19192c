package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.dtos.TodoDTO

class TodoDTODueDateComparator : Comparator<TodoDTO> {
    override fun compare(a: TodoDTO, b: TodoDTO): Int {
        // Compare based on due date
        return compareValues(a.dueDate, b.dueDate)
    }
}
