/*
 * Declares Spring Data JPA lookups for Dashboard rows scoped to one user, plus a bulk delete and a
 * fetch-join query that loads a dashboard together with its tasks.
 */
package com.jalrolix.todoapp.repository

import com.jalrolix.todoapp.model.Dashboard
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface DashboardRepository : JpaRepository<Dashboard, Long> {
    fun findByUserId(userId: Long): MutableList<Dashboard>
    fun findByUserIdAndDashboardId(userId: Long, dashboardId: Long): Dashboard
    /**
     * Expects at most one default dashboard per user, since several matches make this
     * single-result query fail.
     */
    fun findByUserIdAndIsDefault(userId: Long, isDefault: Boolean): Dashboard?
    fun findByUserIdAndName(userId: Long, name: String): Dashboard?
    fun deleteAllByUserId(userId: Long)
    /**
     * LEFT JOIN FETCH still returns a dashboard that has no tasks, and loads its tasks in the same
     * query.
     */
    @Query("SELECT d FROM Dashboard d LEFT JOIN FETCH d.tasks " +
            "WHERE d.userId = :userId AND d.dashboardId = :dashboardId")
    fun findByUserIdAndDashboardIdWithTasks(
        @Param("userId") userId: Long,
        @Param("dashboardId") dashboardId: Long
    ): Dashboard?
}
