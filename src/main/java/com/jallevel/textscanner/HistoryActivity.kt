/*
 * Lists the saved scans, newest first, with a search box that filters them. Checked items, all
 * items, or one item swiped away are deleted from the database, and the list is reloaded after
 * each delete. Tapping an item opens it again in ResultActivity.
 */
package com.jallevel.textscanner

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jallevel.textscanner.databinding.ActivityHistoryBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHistoryBinding
    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The item's language is the display name that ResultActivity expects as detected_lang.
        adapter = HistoryAdapter(emptyList()) { item ->
            val intent = Intent(this, ResultActivity::class.java).apply {
                putExtra("image_path", item.imagePath)
                putExtra("scanned_text", item.scannedText)
                putExtra("detected_lang", item.language)
            }
            startActivity(intent)
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.etSearch.doAfterTextChanged { adapter.filter(it?.toString() ?: "") }

        binding.btnDeleteSelected.setOnClickListener {
            val ids = adapter.getSelectedItems().map { it.id }
            changeAndReload { it.deleteMultiple(ids) }
        }
        binding.btnDeleteAll.setOnClickListener { changeAndReload { it.deleteAll() } }

        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            // Ad rows have no item behind them, so they can't be swiped.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
                if (viewHolder is HistoryAdapter.HistoryViewHolder) super.getSwipeDirs(recyclerView, viewHolder) else 0

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val item = adapter.getItemAt(viewHolder.bindingAdapterPosition)
                changeAndReload { it.delete(item) }
            }
        }).attachToRecyclerView(binding.recyclerView)

        changeAndReload { }
    }

    /**
     * Runs the change on the IO dispatcher, then hands the reloaded list to the adapter on the
     * main thread.
     */
    private fun changeAndReload(change: suspend (HistoryDao) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getDatabase(this@HistoryActivity).historyDao()
            change(dao)
            val list = dao.getAllHistory()
            withContext(Dispatchers.Main) { adapter.updateData(list) }
        }
    }
}
