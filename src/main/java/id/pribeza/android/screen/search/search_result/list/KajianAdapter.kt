/*
 * Shows a mixed list in a RecyclerView: KajianModel entries become full kajian rows, and any other
 * entry becomes a load-more progress row. The item's runtime type picks the view type, the view
 * type picks the layout, and only kajian rows are bound. Each bound row formats its dates, poster
 * and ustadz names, and passes share, reminder, favorite and row taps to the KajianItemListener
 * given to the constructor.
 */
package id.pribeza.android.screen.search.search_result.list

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.inflate
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.DateUtils

import kotlinx.android.synthetic.main.row_kajian.view.*

class KajianAdapter(
        var kajianItems: List<Any>,
        val listener: KajianItemListener
) : RecyclerView.Adapter<KajianAdapter.ViewHolder>() {


    companion object {
        const val ITEM_TYPE_KAJIAN = 2
        const val ITEM_TYPE_PROGRESS = 3
    }

    // Any entry that is not a KajianModel is shown as the progress row, whatever its type.
    override fun getItemViewType(position: Int): Int {
        return if (kajianItems[position] is KajianModel) {
            ITEM_TYPE_KAJIAN
        } else {
            ITEM_TYPE_PROGRESS
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == ITEM_TYPE_KAJIAN) {
            ViewHolder(parent.inflate(R.layout.row_kajian))
        } else {
            ViewHolder(parent.inflate(R.layout.row_load_more))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType == ITEM_TYPE_KAJIAN) {
            holder.bind(kajianItems[position] as KajianModel, listener)
        }
    }

    override fun getItemCount() = kajianItems.size

    // Swaps the list reference and redraws every row, with no per-item change animations.
    fun replaceData(kajianItems: List<Any>) {
        this.kajianItems = kajianItems
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(kajianItem: KajianModel, listener: KajianItemListener) {
            itemView.textViewKajianLastUpdate.text = "Diperbarui pada ${DateUtils.convertDate(kajianItem.lastUpdate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, HH:mm")}"

            // The poster path is appended to the base image URL. The image gets 32-pixel rounded
            // corners, and a tenth-size thumbnail shows while the full image loads.
            Glide.with(itemView.context)
                    .load("${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}${kajianItem.poster}")
                    .apply(RequestOptions().transform(RoundedCorners(32)))
                    .thumbnail(0.1f)
                    .into(itemView.imageViewKajianPoster)

            itemView.textViewKajianName.text = kajianItem.name

            itemView.textViewKajianDate.text = "${DateUtils.convertDate(kajianItem.date, "dd MMMM yyyy", "EEEE, dd MMMM yyyy")}, Pukul ${kajianItem.time}"

            itemView.textViewKajianLocation.text = kajianItem.mosqueName

            // Assumes at least one ustadz. With [A, B, C] this gives "A dan <u>2 lainnya</u>",
            // which is underlined once passed through Html.fromHtml. With [A, B] it gives "A dan
            // B".
            var ustadzAsString = when {
                kajianItem.ustadz.size > 2 -> "${kajianItem.ustadz[0].name} dan <u>${kajianItem.ustadz.size - 1} lainnya</u>"
                kajianItem.ustadz.size == 2 -> "${kajianItem.ustadz[0].name} dan ${kajianItem.ustadz[1].name}"
                else -> kajianItem.ustadz[0].name
            }

            itemView.textViewKajianUstadz.text = Html.fromHtml(ustadzAsString)

            // The flags are integers where 1 means set; any other value leaves the box unchecked.
            itemView.checkBoxKajianReminder.isChecked = kajianItem.isReminderActive == 1
            itemView.checkBoxKajianFavorite.isChecked = kajianItem.isFavorited == 1

            var tempUstadz = ""
            // Tapping a shortened list expands it in place, so [A, B, C] becomes "A, B, dan C" as
            // plain text. The buffer is reset after each tap, so repeated taps don't pile up
            // names. The short summary comes back only when the row is bound again.
            itemView.textViewKajianUstadz.setOnClickListener {
                if (kajianItem.ustadz.size > 2) {
                    for (index in 0..(kajianItem.ustadz.size - 2)) {
                        tempUstadz += "${kajianItem.ustadz[index].name}, "
                    }
                    tempUstadz += "dan ${kajianItem.ustadz[(kajianItem.ustadz.size - 1)].name}"
                    itemView.textViewKajianUstadz.text = tempUstadz
                }
                tempUstadz = ""
            }

            itemView.imageButtonKajianShare.setOnClickListener {
                listener.onShareButtonClicked(kajianItem)
            }

            // adapterPosition is read at click time, so it gives the row's current position rather
            // than the position it was bound at.
            itemView.checkBoxKajianReminder.setOnClickListener {
                listener.onReminderButtonClicked(kajianItem, adapterPosition)
            }

            itemView.checkBoxKajianFavorite.setOnClickListener {
                listener.onFavoriteButtonClicked(kajianItem, adapterPosition)
            }

            itemView.setOnClickListener {
                listener.onKajianItemClicked(kajianItem)
            }
        }

    }

    // The position arguments let the receiver refer back to the row that was tapped.
    interface KajianItemListener {
        fun onShareButtonClicked(kajianItem: KajianModel)
        fun onReminderButtonClicked(kajianItem: KajianModel, position: Int)
        fun onFavoriteButtonClicked(kajianItem: KajianModel, position: Int)
        fun onKajianItemClicked(kajianItem: KajianModel)
    }

}
