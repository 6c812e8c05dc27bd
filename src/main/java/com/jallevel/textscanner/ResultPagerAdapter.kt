/*
 * Two-page adapter: page 0 shows the saved scan image from its file path, and page 1 shows the
 * scanned text in an editable field. The text holder is remembered when bound, so
 * getCurrentEditedText can read what the user typed.
 */
package com.jallevel.textscanner

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import java.io.File

class ResultPagerAdapter(private val imagePath: String?, private val scannedText: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var textViewHolder: TextViewHolder? = null

    /**
     * The view type equals the position, so page 0 always gets an image holder and page 1 a text
     * holder.
     */
    override fun getItemViewType(position: Int): Int = position
    override fun getItemCount(): Int = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            ImageViewHolder(inflater.inflate(R.layout.item_page_image, parent, false))
        } else {
            TextViewHolder(inflater.inflate(R.layout.item_page_text, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            (holder as ImageViewHolder).bind(imagePath)
        } else {
            val vh = holder as TextViewHolder
            // Holds the last text page bound; it is replaced each time that page is rebound.
            textViewHolder = vh
            vh.bind(scannedText)
        }
    }

    /**
     * Falls back to the original scanned text before the page is bound, and to an empty string
     * when that is null too.
     */
    fun getCurrentEditedText(): String = textViewHolder?.getEditTextValue() ?: scannedText ?: ""

    inner class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(path: String?) {
            val imgSource = itemView.findViewById<ImageView>(R.id.imgSource)
            path?.let { imgSource.setImageURI(Uri.fromFile(File(it))) }
        }
    }

    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val editText = itemView.findViewById<EditText>(R.id.editResult)

        fun bind(text: String?) {
            editText.setText(text)
        }

        fun getEditTextValue() = editText.text.toString()
    }
}
