/*
 * Robolectric tests for the history screen, each on a fresh database. open inserts scans with
 * rising timestamps, starts HistoryActivity and waits until its background load fills the adapter;
 * saved reads the texts back from the DAO and row fetches a bound item holder. The tests cover
 * newest-first order with ad rows, case-insensitive search, the three delete paths and reopening a
 * scan.
 */
package com.jallevel.textscanner

import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    /**
     * A getter, so each use asks AppDatabase again rather than holding one DAO across tests.
     */
    private val dao get() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).historyDao()
    private lateinit var list: RecyclerView
    private val adapter get() = list.adapter as HistoryAdapter

    @Before fun newDatabase() = forgetDatabase()

    /** Saves the texts oldest first, then opens the history screen. */
    private fun open(vararg texts: String): HistoryActivity {
        // Timestamps 1000 + i make the last text the newest, e.g. "five" gets 1004 and is listed
        // first.
        runBlocking { texts.forEachIndexed { i, text -> dao.insert(ScanHistory(scannedText = text, imagePath = "/scan$i.jpg", language = "English", timestamp = 1000L + i)) } }
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        list = activity.findViewById(R.id.recyclerView)
        waitUntil("the list") { adapter.itemCount > 0 }
        return activity
    }

    private fun saved() = runBlocking { dao.getAllHistory().map { it.scannedText } }

    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position) as HistoryAdapter.HistoryViewHolder

    @Test
    fun listsNewestFirstWithAnAdRowEveryFifth() {
        open("one", "two", "three", "four", "five")
        // Five scans plus one ad row make six; the ad takes position 4, so the scans sit at 0 to 3
        // and 5.
        assertEquals(6, adapter.itemCount)
        assertEquals(1, adapter.getItemViewType(4))
        assertEquals(listOf("five", "four", "three", "two", "one"), listOf(0, 1, 2, 3, 5).map { adapter.getItemAt(it).scannedText })
        // Binding the ad position with an ad holder must not throw.
        adapter.bindViewHolder(adapter.createViewHolder(list, 1), 4)
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(1004))
        with(row(0).binding) { assertEquals(listOf(date, "five", "English"), listOf(tvDate.text, tvText.text, tvLanguage.text).map { it.toString() }) }
    }

    @Test
    fun searchFiltersIgnoringCaseAndEmptyBringsAllBack() {
        val search = open("Apple pie", "Banana", "apple juice").findViewById<EditText>(R.id.etSearch)
        search.setText("APPLE")
        assertEquals(listOf("apple juice", "Apple pie"), (0 until adapter.itemCount).map { adapter.getItemAt(it).scannedText })
        search.setText("")
        assertEquals(3, adapter.itemCount)
    }

    @Test
    fun deletesCheckedSwipedAndAll() {
        val activity = open("a", "b", "c", "d")
        // Row 0 is "d", the newest, so deleting the checked row leaves c, b, a.
        row(0).binding.cbSelect.performClick()
        activity.findViewById<android.view.View>(R.id.btnDeleteSelected).performClick()
        waitUntil("the checked delete") { adapter.itemCount == 3 }
        assertEquals(listOf("c", "b", "a"), saved())

        // ItemTouchHelper attaches as the list's first item decoration, and its callback is read
        // from the private mCallback field.
        val swipe = ReflectionHelpers.getField<ItemTouchHelper.Callback>(list.getItemDecorationAt(0), "mCallback")
        // A fresh ad holder gets no movement flags, since getSwipeDirs returns 0 for anything but
        // an item holder.
        assertEquals(0, swipe.getMovementFlags(list, adapter.createViewHolder(list, 1)))
        // Swiping row 0 removes "c", now the newest.
        swipe.onSwiped(row(0), ItemTouchHelper.LEFT)
        waitUntil("the swipe delete") { adapter.itemCount == 2 }
        assertEquals(listOf("b", "a"), saved())

        activity.findViewById<android.view.View>(R.id.btnDeleteAll).performClick()
        waitUntil("the delete all") { adapter.itemCount == 0 }
        assertEquals(emptyList<String>(), saved())
    }

    @Test
    fun tapOpensTheScanInResult() {
        val activity = open("first", "second")
        // With two scans newest first, row 1 is "first", saved with /scan0.jpg.
        row(1).itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, started.component?.className)
        assertEquals(listOf("/scan0.jpg", "first", "English"), listOf("image_path", "scanned_text", "detected_lang").map { started.getStringExtra(it) })
    }
}
