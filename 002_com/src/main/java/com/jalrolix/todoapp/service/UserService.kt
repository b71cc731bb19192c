package com.jalrolix.todoapp.service

import com.jalrolix.todoapp.model.User
import com.jalrolix.todoapp.model.UserProfilePicture
import com.jalrolix.todoapp.model.UserSettings
import com.jalrolix.todoapp.repository.RefreshTokenRepository
import com.jalrolix.todoapp.repository.UserProfilePictureRepository
import com.jalrolix.todoapp.repository.UserRepository
import com.jalrolix.todoapp.repository.UserSettingsRepository
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class UserService(
    private val userRepository: UserRepository,
    private val refreshTokenRepository: RefreshTokenRepository,
    private val userProfilePictureRepository: UserProfilePictureRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val googleStorageService: GoogleStorageService,
    private val todoService: TodoService
) {

    fun findAllUsers(): List<User> {
        return userRepository.findAll()
    }

    fun findUser(userId: Long): User? {
        return userRepository.findByUserId(userId)
    }

    fun encodePassword(rawPassword: String): String {
        val passwordEncoder = BCryptPasswordEncoder()
        return passwordEncoder.encode(rawPassword).toString()
    }

    fun saveUser(user: User): User? {
        val existing = userRepository.findByEmail(user.email)
        if (existing == null) {
            user.password = encodePassword(user.password)
            userRepository.save(user)
            return user
        }
        return null
    }

    @Transactional
    fun updateUser(updatedUser: User): User? {
        val existingUser = userRepository.findByUserId(updatedUser.userId)
        if (existingUser != null) {
            return userRepository.save(updatedUser)
        }
        return null
    }

    @Transactional
    fun deleteUserByUserId(userId: Long, token: String): Boolean {
        if (userRepository.existsById(userId)) {
            try {
                // Eliminar los TODOs y archivos asociados
                todoService.deleteAllTodosAndFilesForUser(userId)

                // Eliminar archivos del usuario en Google Cloud Storage
                googleStorageService.deleteUserFiles(userId)

                // Eliminar la imagen de perfil del usuario
                userProfilePictureRepository.deleteUserProfilePictureByUserId(userId)

                // Eliminar el refresh token de la base de datos
                refreshTokenRepository.deleteRefreshToken(token)

                // Eliminar los ajustes del usuario
                userSettingsRepository.deleteById(userId)

                // Finalmente, eliminar el usuario
                userRepository.deleteById(userId)

                // Confirmar que el refresh token fue eliminado
                return refreshTokenRepository.deleteRefreshToken(token)
            } catch (e: Exception) {
                throw RuntimeException("Failed to delete user: ${e.message}", e)
            }
        }
        return false
    }





    fun findByEmail(email: String): User? {
        return userRepository.findByEmail(email)
    }

    // Servicio para guardar o actualizar una imagen de perfil
    @Transactional
    fun saveOrUpdateUserProfilePicture(userId: Long, file: MultipartFile) {
        // 1. Sube el archivo a Google Cloud Storage y obtén la URL de la imagen
        val imageUrl = googleStorageService.uploadFile(userId, file)

        // 2. Verifica si ya existe una imagen de perfil para el usuario
        val userProfilePicture = userProfilePictureRepository.findByUserId(userId)
            ?: UserProfilePicture(userId = userId, imageUrl = imageUrl) // Si no existe, crea una nueva

        // 3. Actualiza la URL de la imagen y guarda el registro
        userProfilePicture.imageUrl = imageUrl
        userProfilePictureRepository.save(userProfilePicture)
    }

    // Método para obtener la imagen de perfil del usuario
    fun getUserProfilePicture(userId: Long): UserProfilePicture? {
        return userProfilePictureRepository.findByUserId(userId)
    }

    fun getUserSettings(userId: Long): UserSettings {
        return userSettingsRepository.findById(userId).orElse(null)
    }

    fun saveUserSettings(userSettings: UserSettings): UserSettings {
        return userSettingsRepository.save(userSettings)
    }


}
