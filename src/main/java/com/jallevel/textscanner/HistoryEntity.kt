/*
 * Room row for scan_history with a text timestamp; isSelected lies outside the constructor, so
 * data class equality ignores it.
 */
package com.jallevel.textscanner

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scan_history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val recognizedText: String,
    val timestamp: String
) {
    var isSelected: Boolean = false
}
