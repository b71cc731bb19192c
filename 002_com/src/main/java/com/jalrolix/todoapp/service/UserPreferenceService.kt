package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.UserPreference
import com.jalrolix.todoapp.repository.TodoStatusRepository
import com.jalrolix.todoapp.repository.UserPreferenceRepository
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class UserPreferenceService(
    private val userPreferenceRepository: UserPreferenceRepository,
    private val todoStatusRepository: TodoStatusRepository
) {

    fun createDefaultUserPreferences(userId: Long) {
        // Define el orden predefinido de visualización con 1 como el más alto
        val displayOrders = mapOf(
            "CREATED" to 1,        // Orden más alto
            "IN_PROGRESS" to 2,     // Segundo más alto
            "COMPLETED" to 3,       // Tercero
            "PENDING" to 4,         // Cuarto
            "ON_HOLD" to 5,         // Quinto
            "CANCELLED" to 6,       // Siguiente
            "DELETED" to 7          // El más bajo
        )
        val visibleStatuses = setOf("CREATED", "IN_PROGRESS", "COMPLETED")

        val defaultPreferences = todoStatusRepository.findAll().map {
            UserPreference(
                userId = userId,
                statusCode = it.statusCode,
                isVisible = it.statusCode in visibleStatuses,
                displayOrder = displayOrders[it.statusCode] ?: 10  // Si el estado no está en el mapa, se le asigna un valor alto por defecto
            )
        }
        userPreferenceRepository.saveAll(defaultPreferences)
    }



    fun getUserPreferences(userId: Long): List<UserPreference> {
        return userPreferenceRepository.findByUserId(userId)
    }

    @Transactional
    // Service: Guardar preferencia de usuario
    fun saveUserPreference(userPreference: UserPreference): UserPreference {
        return userPreferenceRepository.save(userPreference)
    }


    fun updateUserPreferences(userId: Long, preferences: List<UserPreference>) {
        // Obtener las preferencias actuales del usuario
        val existingPreferences = userPreferenceRepository.findByUserId(userId)

        // Eliminar las preferencias existentes
        userPreferenceRepository.deleteAll(existingPreferences)

        // Guardar las nuevas preferencias
        userPreferenceRepository.saveAll(preferences)
    }

    fun createUserPreferences(userId: Long, defaultPreferences: List<UserPreference>) {
        userPreferenceRepository.saveAll(defaultPreferences)
    }


}
