/*
 * Shows a mixed list of search results in a RecyclerView, picking each row's layout from the
 * runtime class of its element. getItemViewType maps the element to a type constant,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the element and
 * calls the matching ViewHolder bind method, which fills the views and routes clicks to the
 * listener. replaceData swaps the whole list and redraws it.
 */
package id.pribeza.android.screen.search.search_result.list_all_item

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide

import id.pribeza.android.R
import id.pribeza.android.inflate
import id.pribeza.android.data.CityModel
import id.pribeza.android.data.MosqueModel
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.row_city.view.*
import kotlinx.android.synthetic.main.row_mosque.view.*
import kotlinx.android.synthetic.main.row_ustadz.view.*

class RequestedAdapter(var requestedItems: List<Any>, val listener: RequestedItemListener) :
        RecyclerView.Adapter<RequestedAdapter.ViewHolder>() {
    // These constants tie the three overrides together: every value getItemViewType returns must
    // map to a layout in onCreateViewHolder and, for content rows, a branch in onBindViewHolder.
    companion object {
        const val ITEM_TYPE_USTADZ = 1
        const val ITEM_TYPE_MOSQUE = 2
        const val ITEM_TYPE_CITY = 3
        const val ITEM_TYPE_PROGRESS = 4
    }

    override fun getItemViewType(position: Int): Int {
        // UstadzModel, MosqueModel and CityModel get content rows; any other element falls
        // through to the load-more progress row.
        return when (requestedItems[position]) {
            is UstadzModel -> ITEM_TYPE_USTADZ
            is MosqueModel -> ITEM_TYPE_MOSQUE
            is CityModel -> ITEM_TYPE_CITY
            else -> ITEM_TYPE_PROGRESS
        }
    }

    // Any type other than 1 to 3, in practice ITEM_TYPE_PROGRESS, gets the row_load_more layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            ITEM_TYPE_USTADZ -> ViewHolder(parent.inflate(R.layout.row_ustadz))
            ITEM_TYPE_MOSQUE -> ViewHolder(parent.inflate(R.layout.row_mosque))
            ITEM_TYPE_CITY -> ViewHolder(parent.inflate(R.layout.row_city))
            else -> ViewHolder(parent.inflate(R.layout.row_load_more))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Progress rows have no branch here, so they keep their inflated layout and get no data.
        // Each cast matches the class test in getItemViewType that produced the holder's type.
        when (holder.itemViewType) {
            ITEM_TYPE_USTADZ -> {
                val data = requestedItems[position]
                holder.bindUstadz(data as UstadzModel, listener)
            }

            ITEM_TYPE_MOSQUE -> {
                val data = requestedItems[position]
                holder.bindMosque(data as MosqueModel, listener)
            }

            ITEM_TYPE_CITY -> {
                val data = requestedItems[position]
                holder.bindCity(data as CityModel, listener)
            }
        }
    }

    // The count includes non-model elements, and each of them shows as a progress row.
    override fun getItemCount(): Int {
        return requestedItems.size
    }

    // The list reference is stored as given. notifyDataSetChanged rebinds every visible row, with
    // no per-item animations.
    fun replaceData(requestedItems: List<Any>) {
        this.requestedItems = requestedItems
        notifyDataSetChanged()
    }

    // One holder class serves all four layouts. Each bind method touches only the views of its own
    // layout, so only the method that matches itemViewType may be called.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindUstadz(ustadzItem: UstadzModel, listener: RequestedItemListener) {
            // The image URL is the base URL constant with the avatar value appended. All image
            // rows share the same default Glide options.
            Glide.with(itemView.context)
                    .load("${AppConstant.URL.BASE_IMAGE_USTADZ_URL}${ustadzItem.avatar}")
                    .apply(ViewUtils.getGlideDefaultRequestOptions())
                    .into(itemView.imageViewUstadzAvatar)

            itemView.textViewUstadzName.text = ustadzItem.name
            // The click listener is set again on every bind, so a recycled row reports the item it
            // now shows.
            itemView.setOnClickListener { listener.onUstadzItemClicked(ustadzItem) }
        }

        fun bindMosque(mosqueItem: MosqueModel, listener: RequestedItemListener) {
            Glide.with(itemView.context)
                    .load("${AppConstant.URL.BASE_IMAGE_MOSQUE_URL}${mosqueItem.photo}")
                    .apply(ViewUtils.getGlideDefaultRequestOptions())
                    .into(itemView.imageViewMosquePhoto)

            itemView.textViewMosqueName.text = mosqueItem.name
            itemView.textViewMosqueAddress.text = mosqueItem.address

            itemView.setOnClickListener { listener.onMosqueItemClicked(mosqueItem) }
        }

        fun bindCity(cityItem: CityModel, listener: RequestedItemListener) {
            // City rows have no image and show only the city text.
            itemView.textViewCityName.text = cityItem.city

            itemView.setOnClickListener { listener.onCityItemClicked(cityItem) }
        }
    }

    interface RequestedItemListener {
        fun onUstadzItemClicked(ustadzItem: UstadzModel)
        fun onMosqueItemClicked(mosqueItem: MosqueModel)
        fun onCityItemClicked(cityItem: CityModel)
    }
}
