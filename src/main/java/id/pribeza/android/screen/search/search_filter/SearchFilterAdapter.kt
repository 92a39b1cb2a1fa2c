/*
 * Displays search filter items in a RecyclerView. Each row shows an icon loaded with Glide and a
 * text label. Tapping a row passes its item to the listener supplied by the caller.
 */
package id.pribeza.android.screen.search.search_filter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide

import id.pribeza.android.inflate
import id.pribeza.android.R
import id.pribeza.android.data.SearchFilterModel

import kotlinx.android.synthetic.main.row_search_filter.view.*

class SearchFilterAdapter(
    val searchFilterItems: List<SearchFilterModel>,
    val listener: (SearchFilterModel) -> Unit
) : RecyclerView.Adapter<SearchFilterAdapter.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
      ViewHolder(parent.inflate(R.layout.row_search_filter))

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // Positions come from the RecyclerView, so they stay within 0 until getItemCount; the list is
    // read, never changed here.
    val searchFilterItem = searchFilterItems[position]
    holder.bind(searchFilterItem, listener)
  }

  override fun getItemCount(): Int = searchFilterItems.size

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(
        searchFilterItem: SearchFilterModel,
        listener: (SearchFilterModel) -> Unit
    ) {

      // The item's icon value is passed to Glide's load unchanged and shown in the row's image
      // view.
      Glide.with(itemView.context)
          .load(searchFilterItem.icon)
          .into(itemView.imageViewSearchFilterIcon)

      itemView.textViewSearchFilterText.text = searchFilterItem.text

      // The listener is set again on every bind, so a recycled row reports the item it shows now
      // rather than one it held before.
      itemView.setOnClickListener {
        listener(searchFilterItem)
      }
    }

  }

}
