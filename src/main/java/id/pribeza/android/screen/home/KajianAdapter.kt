/*
 * Renders a mixed list of KajianModel and String entries as a scrolling feed of study events with
 * titled sections and a load-more row. getItemViewType picks a row kind from each entry's position
 * and runtime type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the entry and hands it to one of the ViewHolder bind methods. The bind methods fill text, load
 * the poster with Glide and route every tap to the KajianItemListener. Favorite and reminder
 * buttons flip their own icon at once for a logged-in user before the listener is told, while
 * replaceData swaps the whole list and redraws every row.
 */
package id.pribeza.android.screen.home

import android.annotation.SuppressLint
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.inflate
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.DateUtils
import id.pribeza.android.util.KajianPreferenceUtils
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.util.ViewUtils

/**
 * kajianItems is a var so replaceData can swap it; each entry must be a KajianModel or a String,
 * and any other type is shown as the load-more row.
 */
class KajianAdapter(var kajianItems: List<Any>, private val listener: KajianItemListener) : RecyclerView.Adapter<KajianAdapter.ViewHolder>() {

    /**
     * View type ids; getItemViewType, onCreateViewHolder and onBindViewHolder must agree on them,
     * and they only need to be distinct.
     */
    companion object {
        const val ITEM_TYPE_HEADER = 1
        const val ITEM_TYPE_SECTION_HEADER_TITLE = 2
        const val ITEM_TYPE_SECTION_TITLE = 3
        const val ITEM_TYPE_KAJIAN = 4
        const val ITEM_TYPE_PROGRESS = 5
    }

    /**
     * Branch order matters: position 0 is tested first, so the first entry becomes the large
     * header when it is a KajianModel and the location-aware section header when it is a String,
     * even if that String is "load-more-data". Later Strings become section titles unless they
     * equal "load-more-data", which becomes the progress row. Example: ["Title", kajian, "Other",
     * kajian, "load-more-data"] gives 2, 4, 3, 4, 5.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 && kajianItems[0] is KajianModel -> ITEM_TYPE_HEADER
            position == 0 && kajianItems[0] is String -> ITEM_TYPE_SECTION_HEADER_TITLE
            kajianItems[position] is String && kajianItems[position] != "load-more-data" -> ITEM_TYPE_SECTION_TITLE
            kajianItems[position] is KajianModel -> ITEM_TYPE_KAJIAN
            else -> ITEM_TYPE_PROGRESS
        }
    }

    /**
     * The header and kajian layouts are both filled through the same textViewKajianLarge and
     * floatingActionButtonKajianLarge ids, so each layout must contain every id its bind method
     * looks up.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when(viewType) {
            ITEM_TYPE_HEADER -> ViewHolder(parent.inflate(R.layout.row_kajian_large_header))
            ITEM_TYPE_SECTION_HEADER_TITLE -> ViewHolder(parent.inflate(R.layout.row_kajian_section_header))
            ITEM_TYPE_SECTION_TITLE -> ViewHolder(parent.inflate(R.layout.row_kajian_section))
            ITEM_TYPE_KAJIAN -> ViewHolder(parent.inflate(R.layout.row_kajian_large))
            else -> ViewHolder(parent.inflate(R.layout.row_load_more))
        }
    }

    /**
     * The casts hold because getItemViewType chose the type from the same runtime class; the
     * progress type has no branch, so the load-more row keeps its inflated content.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            holder.itemViewType == ITEM_TYPE_HEADER -> holder.bindHeader(kajianItems[position] as KajianModel, listener)
            holder.itemViewType == ITEM_TYPE_SECTION_HEADER_TITLE -> holder.bindSectionHeader(kajianItems[position] as String, listener)
            holder.itemViewType == ITEM_TYPE_SECTION_TITLE -> holder.bindSection(kajianItems[position] as String)
            holder.itemViewType == ITEM_TYPE_KAJIAN -> holder.bindKajian(kajianItems[position] as KajianModel, listener)
        }
    }

    override fun getItemCount(): Int {
        return kajianItems.size
    }

    /**
     * Stores the given list itself rather than a copy, and notifyDataSetChanged makes every
     * visible row rebind and recompute its view type.
     */
    fun replaceData(kajianItems: List<Any>) {
        this.kajianItems = kajianItems
        notifyDataSetChanged()
    }

    /**
     * Position-taking callbacks receive adapterPosition read at click time, so they get the row's
     * current index, not the index it was bound at.
     */
    interface KajianItemListener {
        fun onShareButtonClicked(kajianItem: KajianModel)
        fun onKajianItemClicked(kajianItem: KajianModel)
        fun onFavoriteButtonClicked(kajianItem: KajianModel, position: Int)
        fun onReminderButtonClicked(kajianItem: KajianModel, position: Int)
        fun onSearchLocationClicked()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Text for the location label, recomputed on every header bind from the saved search and
         * falling back to "Pilih Kota" when that search is an empty string.
         */
        private var city = "Pilih Kota"

        @SuppressLint("SetTextI18n")
        fun bindHeader(kajianItem: KajianModel, listener: KajianItemListener) {
            if (KajianPreferenceUtils.getKajianSearch(itemView.context) != "") city = KajianPreferenceUtils.getKajianSearch(itemView.context)
            else city = "Pilih Kota"
            itemView.findViewById<TextView>(R.id.textViewKajianLargeHeaderLocation).text = city
            // lastUpdate must be in "yyyy-MM-dd HH:mm:ss" form; it is rewritten as "dd MMMM yyyy,
            // HH:mm" after the "Diperbarui pada" prefix.
            itemView.findViewById<TextView>(R.id.textViewKajianLargeLastUpdate).text = "Diperbarui pada ${ DateUtils.convertDate(kajianItem.lastUpdate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, HH:mm") }"
            // The poster file name is appended to the base image URL, and Glide loads it into the
            // ImageView asynchronously with the shared default request options.
            Glide.with(itemView.context).load(AppConstant.URL.BASE_IMAGE_KAJIAN_URL + kajianItem.poster).apply(ViewUtils.getGlideDefaultRequestOptions()).into(itemView.findViewById<ImageView>(R.id.imageViewKajianLargePoster))
            itemView.findViewById<TextView>(R.id.textViewKajianLargeName).text = kajianItem.name
            // The header uses the short month pattern "dd MMM" where bindKajian uses "dd MMMM";
            // the event time follows the word "Pukul".
            itemView.findViewById<TextView>(R.id.textViewKajianLargeTime).text = "${ DateUtils.convertDate(kajianItem.date, "dd MMMM yyyy", "EEEE, dd MMM yyyy") } Pukul ${ kajianItem.time }"
            itemView.findViewById<TextView>(R.id.textViewKajianLargeLocation).text = kajianItem.mosqueName

            // Summarises the speakers: with four names A, B, C, D this gives "A dan <u>3
            // lainnya</u>", with two "A dan B", and with one just that name. The list must hold at
            // least one entry, since the last branch reads index 0.
            val ustadz = when {
                kajianItem.ustadz.size > 2 -> "${ kajianItem.ustadz[0].name } dan <u>${ kajianItem.ustadz.size - 1 } lainnya</u>"
                kajianItem.ustadz.size == 2 -> "${ kajianItem.ustadz[0].name } dan ${ kajianItem.ustadz[1].name }"
                else -> kajianItem.ustadz[0].name
            }

            // Html.fromHtml turns the <u> tag into an underline; speaker names pass through the
            // same HTML parsing.
            itemView.findViewById<TextView>(R.id.textViewKajianLargeUstadz).text = Html.fromHtml(ustadz)

            // reminder icon
            when (kajianItem.isReminderActive) {
                // Values other than 0 and 1 leave whatever icon the button already had, which may
                // come from an earlier item bound to this recycled view.
                0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_border_black_24dp)
                1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_black_24dp)
            }

            // favorite icon
            when (kajianItem.isFavorited) {
                0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_border_black_24dp)
                1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_black_24dp)
            }

            // Captured by the click listener below and reset after each click, so repeated taps
            // build the list afresh instead of appending to it.
            var tempUstadz = ""
            itemView.findViewById<TextView>(R.id.textViewKajianLargeUstadz).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (kajianItem.ustadz.size > 2) {
                        // Joins all but the last name with ", " and then adds "dan" with the last,
                        // so A, B, C becomes "A, B, dan C". This plain text replaces the
                        // underlined summary until the row is bound again; with two or fewer
                        // speakers nothing changes.
                        for (i in 0..(kajianItem.ustadz.size-2)) {
                            tempUstadz += "${ kajianItem.ustadz[i].name }, "
                        }
                        tempUstadz += "dan ${ kajianItem.ustadz[kajianItem.ustadz.size-1].name }"
                        itemView.findViewById<TextView>(R.id.textViewKajianLargeUstadz).text = tempUstadz
                    }
                    tempUstadz = ""
                }
            })

            itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeShare).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onShareButtonClicked(kajianItem)
                }
            })
            // For a logged-in user the icon is flipped from the model's current isReminderActive
            // value; the model field is not changed here. The listener is called whether or not
            // the user is logged in.
            itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (SessionUtils.isLoggedIn(itemView.context)) {
                        when (kajianItem.isReminderActive) {
                            0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_black_24dp)
                            1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_border_black_24dp)
                        }
                    }
                    listener.onReminderButtonClicked(kajianItem, adapterPosition)
                }
            })
            // Same flow as the reminder button: the icon flips from isFavorited only when logged
            // in, and the listener is always called with the row's current position.
            itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (SessionUtils.isLoggedIn(itemView.context)) {
                        when (kajianItem.isFavorited) {
                            0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_black_24dp)
                            1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_border_black_24dp)
                        }
                    }
                    listener.onFavoriteButtonClicked(kajianItem, adapterPosition)
                }
            })

            // Tapping the city label asks the listener to open location selection.
            itemView.findViewById<TextView>(R.id.textViewKajianLargeHeaderLocation).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onSearchLocationClicked()
                }
            })

        }

        /**
         * Shown when the list starts with a String; it offers the same city label and location tap
         * as the large header, with the section title beside it.
         */
        fun bindSectionHeader(sectionTitle: String, listener: KajianItemListener) {
            if (KajianPreferenceUtils.getKajianSearch(itemView.context) != "") city = KajianPreferenceUtils.getKajianSearch(itemView.context)
            else city = "Pilih Kota"
            itemView.findViewById<TextView>(R.id.textViewKajianSectionHeaderLocation).text = city
            itemView.findViewById<TextView>(R.id.textViewKajianSectionHeaderTitle).text = sectionTitle
            itemView.findViewById<TextView>(R.id.textViewKajianSectionHeaderLocation).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onSearchLocationClicked()
                }
            })
        }

        /**
         * Plain section title; it has no listener and reads no preferences.
         */
        fun bindSection(sectionTitle: String) {
            itemView.findViewById<TextView>(R.id.textViewKajianSectionTitle).text = sectionTitle
        }

        /**
         * Fills an ordinary event row the same way as bindHeader but without the city label, and
         * adds tap handlers that open the event.
         */
        @SuppressLint("SetTextI18n")
        fun bindKajian(kajianItem: KajianModel, listener: KajianItemListener) {
            itemView.findViewById<TextView>(R.id.textViewKajianLargeLastUpdate).text = "Diperbarui pada ${ DateUtils.convertDate(kajianItem.lastUpdate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, HH:mm") }"
            Glide.with(itemView.context).load(AppConstant.URL.BASE_IMAGE_KAJIAN_URL + kajianItem.poster).apply(ViewUtils.getGlideDefaultRequestOptions()).into(itemView.findViewById<ImageView>(R.id.imageViewKajianLargePoster))
            itemView.findViewById<TextView>(R.id.textViewKajianLargeName).text = kajianItem.name
            itemView.findViewById<TextView>(R.id.textViewKajianLargeTime).text = "${ DateUtils.convertDate(kajianItem.date, "dd MMMM yyyy", "EEEE, dd MMMM yyyy") } Pukul ${ kajianItem.time }"
            itemView.findViewById<TextView>(R.id.textViewKajianLargeLocation).text = kajianItem.mosqueName

            val ustadz = when {
                kajianItem.ustadz.size > 2 -> "${ kajianItem.ustadz[0].name } dan <u>${ kajianItem.ustadz.size-1 } lainnya</u>"
                kajianItem.ustadz.size == 2 -> "${ kajianItem.ustadz[0].name } dan ${ kajianItem.ustadz[1].name }"
                else -> kajianItem.ustadz[0].name
            }

            itemView.findViewById<TextView>(R.id.textViewKajianLargeUstadz).text = Html.fromHtml(ustadz)

            // favorite icon
            when (kajianItem.isFavorited) {
                0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_border_black_24dp)
                1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_black_24dp)
            }

            // reminder icon
            when (kajianItem.isReminderActive) {
                0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_border_black_24dp)
                1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_black_24dp)
            }

            // Captured by the speaker click listener and cleared after each click, as in
            // bindHeader.
            var tempUstadz = ""

            itemView.findViewById<TextView>(R.id.textViewKajianLargeUstadz).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if(kajianItem.ustadz.size > 2){
                        for (i in 0..(kajianItem.ustadz.size-2)) {
                            tempUstadz += "${ kajianItem.ustadz[i].name }, "
                        }
                        tempUstadz += "dan ${ kajianItem.ustadz[kajianItem.ustadz.size-1].name }"
                        itemView.findViewById<TextView>(R.id.textViewKajianLargeUstadz).text = tempUstadz
                    }
                    tempUstadz = ""
                }
            })

            itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeShare).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onShareButtonClicked(kajianItem)
                }
            })

            // Reminder and favorite buttons follow the same local icon flip and listener call as
            // in bindHeader.
            itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (SessionUtils.isLoggedIn(itemView.context)) {
                        when (kajianItem.isReminderActive) {
                            0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_black_24dp)
                            1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeReminder).setImageResource(R.drawable.ic_notifications_border_black_24dp)
                        }
                    }
                    listener.onReminderButtonClicked(kajianItem, adapterPosition)
                }
            })
            itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (SessionUtils.isLoggedIn(itemView.context)) {
                        when (kajianItem.isFavorited) {
                            0 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_black_24dp)
                            1 -> itemView.findViewById<FloatingActionButton>(R.id.floatingActionButtonKajianLargeFavorite).setImageResource(R.drawable.ic_favorite_border_black_24dp)
                        }
                    }
                    listener.onFavoriteButtonClicked(kajianItem, adapterPosition)
                }
            })
            // Both the container and the whole row report an item tap, so a tap opens the event
            // whether it lands inside the container or elsewhere on the row.
            itemView.findViewById<RelativeLayout>(R.id.relativeLayoutKajianLargeContainer).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener.onKajianItemClicked(kajianItem)
                }
            })
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onKajianItemClicked(kajianItem)
                }
            })
        }
    }
}
