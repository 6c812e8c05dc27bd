/*
 * Lists scan history rows with a native ad row after each run of four items, so adapter positions
 * and list indices differ. onBindViewHolder and getItemAt map a position back to a list index, and
 * getItemCount adds one slot per full group of four. filter narrows list from unfilteredList by
 * text, updateData replaces both and clears selections, and checkbox state lives on each item's
 * isSelected.
 */
package com.jallevel.textscanner

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.jallevel.textscanner.databinding.ItemAdNativeBinding
import com.jallevel.textscanner.databinding.ItemHistoryBinding
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class HistoryAdapter(
    private var list: List<ScanHistory>,
    private val onClick: (ScanHistory) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Full data set, kept so each filter starts from it rather than from an earlier filtered
     * result.
     */
    private var unfilteredList: List<ScanHistory> = list
    private val TYPE_ITEM = 0
    private val TYPE_AD = 1
    private val AD_INTERVAL = 5 // Show one ad after every 4 items

    override fun getItemViewType(position: Int): Int {
        // Positions 4, 9, 14 and so on are ads, since the position after each is a multiple of
        // five.
        return if ((position + 1) % AD_INTERVAL  == 0) TYPE_AD else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_AD) {
            val binding = ItemAdNativeBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            AdViewHolder(binding)
        } else {
            val binding = ItemHistoryBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            HistoryViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // Subtracts the ads above this row: position 5 has one ad before it, giving index 4;
            // position 10 has two, giving 8.
            val adjustedPosition = position - ((position + 1) / AD_INTERVAL)
            (holder as HistoryViewHolder).bind(list[adjustedPosition])
        } else {
            (holder as AdViewHolder).loadAd()
        }
    }

    override fun getItemCount(): Int {
        if(list.isEmpty()){
            return 0
        }
        // One extra slot per complete group of four: 8 items give 10 positions, with ads at 4 and
        // 9; 3 items give 3 and no ad.
        return list.size + (list.size / (AD_INTERVAL - 1))
    }

    inner class HistoryViewHolder(val binding: ItemHistoryBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ScanHistory) {
            binding.tvDate.text =
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                    Locale.getDefault()
                ).format(Date(item.timestamp))
            binding.tvText.text = item.scannedText
            binding.tvLanguage.text = item.language

            // Clearing the listener first keeps a recycled row's old listener from writing this
            // item's checked state into the previous item.
            binding.cbSelect.setOnCheckedChangeListener(null)
            binding.cbSelect.isChecked = item.isSelected

            binding.cbSelect.setOnCheckedChangeListener { _, isChecked -> item.isSelected = isChecked }
            binding.root.setOnClickListener { onClick(item) }
        }
    }

    inner class AdViewHolder(val binding: ItemAdNativeBinding) : RecyclerView.ViewHolder(binding.root) {
        private var nativeAd: NativeAd? = null

        /**
         * Each bind sends a new ad request. The row keeps the ad that it shows and destroys it
         * when a new one arrives.
         */
        fun loadAd() {
            val adLoader = AdLoader.Builder(binding.root.context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd { nativeAd ->
                    this.nativeAd?.destroy()
                    this.nativeAd = nativeAd
                    populateNativeAdView(nativeAd, binding)
                }
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
        }
    }

    private fun populateNativeAdView(nativeAd: NativeAd, binding: ItemAdNativeBinding) {
        val adView = binding.root

        // Asset views are registered and filled before setNativeAd hands the ad to the row's root
        // view.
        adView.setHeadlineView(binding.adHeadline)
        adView.setBodyView(binding.adBody)
        adView.setCallToActionView(binding.adCallToAction)
        adView.setIconView(binding.adAppIcon)

        binding.adHeadline.setText(nativeAd.headline)
        binding.adBody.setText(nativeAd.body)
        binding.adCallToAction.setText(nativeAd.callToAction)

        // The icon image is set only when the ad supplies one.
        if (nativeAd.icon != null) {
            binding.adAppIcon.setImageDrawable(nativeAd.icon?.drawable)
        }

        adView.setNativeAd(nativeAd)
    }

    /**
     * Reads the current, possibly filtered, list, so checked items hidden by a filter are not
     * returned.
     */
    fun getSelectedItems(): List<ScanHistory> = list.filter { it.isSelected }

    fun updateData(newList: List<ScanHistory>) {
        // Selection flags live on the items themselves, so they are reset before the new list is
        // shown.
        newList.forEach { it.isSelected = false }
        unfilteredList = newList
        list = newList
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        // An empty query restores the full list; otherwise matching is a case-insensitive
        // substring test on scannedText.
        list = if (query.isEmpty()) unfilteredList
        else unfilteredList.filter { it.scannedText.contains(query, ignoreCase = true) }
        notifyDataSetChanged()
    }

    fun getItemAt(position: Int): ScanHistory {
        // Same position-to-index mapping as onBindViewHolder, e.g. position 6 maps to index 5.
        val adjustedPosition = position - ((position + 1) / AD_INTERVAL)
        return list[adjustedPosition]
    }

}
