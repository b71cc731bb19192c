package com.jalrolix.todoapp.model

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table

// Per-user visibility and display order of one board category (a todo status code)
@Entity
@Table(name = "user_preferences")
class UserPreference(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long = 0,
    @Column(name = "user_id", nullable = false)
    val userId: Long,
    @Column(name = "category_name", nullable = false)
    val categoryName: String,
    @Column(nullable = false)
    var visible: Boolean = true,
    @Column(name = "display_order", nullable = false)
    var displayOrder: Int
)
