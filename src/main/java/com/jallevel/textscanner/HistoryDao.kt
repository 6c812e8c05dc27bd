/*
 * Room queries on the history table: single insert and delete, newest-first listing, and bulk
 * deletes by id list or of every row.
 */
package com.jallevel.textscanner

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert
    suspend fun insert(history: ScanHistory)

    @Delete
    suspend fun delete(history: ScanHistory)

    @Query("SELECT * FROM history ORDER BY timestamp DESC")
    suspend fun getAllHistory(): List<ScanHistory>

    @Query("DELETE FROM history WHERE id IN (:ids)")
    suspend fun deleteMultiple(ids: List<Int>)

    @Query("DELETE FROM history")
    suspend fun deleteAll()
}
