/*
 * Room row of the history table; timestamp defaults to creation milliseconds, and isSelected,
 * declared in the body, stays out of equals and copy.
 */
package com.jallevel.textscanner

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "history")
data class ScanHistory(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val scannedText: String,
    val imagePath: String?,
    val language: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    var isSelected: Boolean = false
}
