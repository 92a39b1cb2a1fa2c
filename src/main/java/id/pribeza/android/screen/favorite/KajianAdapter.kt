/*
 * Shows kajian items in a RecyclerView using the row_kajian layout and forwards row actions to a
 * KajianItemListener. The adapter reads the kajianItems list directly, and replaceData swaps that
 * list and redraws every row. bind fills one row from one KajianModel: dates, poster, names,
 * location, ustadz label and the two checkbox states. It also attaches click handlers that pass
 * the item, and for reminder and favourite the row position, back to the listener, so the listener
 * can update that row later.
 */
package id.pribeza.android.screen.favorite

import android.annotation.SuppressLint
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.inflate
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.DateUtils

/**
 * kajianItems is a var so replaceData can swap it. The list is used as given, with no copy.
 */
class KajianAdapter(var kajianItems: List<KajianModel>, val listener: KajianItemListener) : RecyclerView.Adapter<KajianAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.row_kajian))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val kajianItem: KajianModel = kajianItems[position]

        holder.bind(kajianItem, listener)
    }

    override fun getItemCount(): Int = kajianItems.size

    fun replaceData(kajianItems: List<KajianModel>) {

        this.kajianItems = kajianItems
        // notifyDataSetChanged rebinds every visible row and does no diffing.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(kajianItem: KajianModel, listener: KajianItemListener) {

            with(itemView) {

                val textViewKajianLastUpdate: TextView = findViewById(R.id.textViewKajianLastUpdate)
                // lastUpdate is parsed with the pattern yyyy-MM-dd HH:mm:ss and shown as day, full
                // month name, year and time.
                textViewKajianLastUpdate.text = "Diperbarui pada ${DateUtils.convertDate(kajianItem.lastUpdate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, HH:mm")}"

                val imageViewKajianPoster: AppCompatImageView = findViewById(R.id.imageViewKajianPoster)
                // The poster URL is the base image URL followed by the poster field. Glide rounds
                // the corners with radius 32 and shows a thumbnail at 0.1 of full size first.
                Glide.with(context)
                        .load("${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}${kajianItem.poster}")
                        .apply( RequestOptions().transform( RoundedCorners( 32 ) ) )
                        .thumbnail( 0.1f )
                        .into( imageViewKajianPoster )

                val textViewKajianName: TextView = findViewById(R.id.textViewKajianName)
                textViewKajianName.text = kajianItem.name

                val textViewKajianDate: TextView = findViewById(R.id.textViewKajianDate)
                textViewKajianDate.text = "${kajianItem.date} ${kajianItem.time}"

                val textViewKajianLocation: TextView = findViewById(R.id.textViewKajianLocation)
                textViewKajianLocation.text = kajianItem.mosqueName

                // With three or more names, the label shows the first name plus an underlined
                // count of the rest; four names give "A dan <u>3 lainnya</u>". Two names are
                // joined, and otherwise only the first name is shown, so the list needs at least
                // one entry.
                val ustadz: String = if (kajianItem.ustadz.size > 2) {
                    "${kajianItem.ustadz[0].name} dan <u>${kajianItem.ustadz.size - 1} lainnya</u>"
                } else if (kajianItem.ustadz.size == 2) {
                    "${kajianItem.ustadz[0].name} dan ${kajianItem.ustadz[1].name}"
                } else {
                    kajianItem.ustadz[0].name
                }

                val textViewKajianUstadz: TextView = findViewById(R.id.textViewKajianUstadz)
                // Html.fromHtml makes the <u> tag from the summary show as an underline.
                textViewKajianUstadz.text = Html.fromHtml(ustadz)

                val checkBoxKajianReminder: AppCompatCheckBox = findViewById(R.id.checkBoxKajianReminder)
                // Both flags are ints, and only 1 counts as checked.
                checkBoxKajianReminder.isChecked = kajianItem.isReminderActive == 1

                val checkBoxKajianFavorite: AppCompatCheckBox = findViewById(R.id.checkBoxKajianFavorite)
                checkBoxKajianFavorite.isChecked = kajianItem.isFavorited == 1

                // The full name text is rebuilt on each click and reset afterwards, so repeated
                // taps don't append to earlier text.
                var tempUstadz = ""

                // Tapping the shortened ustadz text expands it to the full list of names
                findViewById<TextView>(R.id.textViewKajianUstadz).setOnClickListener {
                    if (kajianItem.ustadz.size > 2) {
                        // The loop covers every name but the last, each followed by a comma, and
                        // then adds "dan" and the last name; A, B, C becomes "A, B, dan C". The
                        // expanded text stays until the row is bound again. With two or fewer
                        // names, a tap changes nothing.
                        for (i in 0..(kajianItem.ustadz.size - 2)) {
                            tempUstadz += "${kajianItem.ustadz[i].name}, "
                        }
                        tempUstadz += "dan ${kajianItem.ustadz[kajianItem.ustadz.size - 1].name}"
                        val textViewKajianUstadz: TextView = findViewById(R.id.textViewKajianUstadz)
                        textViewKajianUstadz.text = tempUstadz
                    }
                    tempUstadz = ""
                }

                val imageButtonKajianShare : AppCompatImageButton = findViewById(R.id.imageButtonKajianShare)
                imageButtonKajianShare.setOnClickListener {
                    listener.onShareButtonClicked(kajianItem)
                }

                val checkBoxReminder : AppCompatCheckBox = findViewById(R.id.checkBoxKajianReminder)
                checkBoxReminder.setOnClickListener {
                    // adapterPosition is read when the click happens, not at bind time, so it
                    // gives the row's current place in the adapter.
                    listener.onReminderButtonClicked(kajianItem, adapterPosition)
                }

                val checkBoxFavorite : AppCompatCheckBox = findViewById(R.id.checkBoxKajianFavorite)
                checkBoxFavorite.setOnClickListener {
                    listener.onFavoriteButtonClicked(kajianItem, adapterPosition)
                }

                // A tap anywhere else on the row reports the item without a position.
                this.setOnClickListener {
                    listener.onKajianItemClicked(kajianItem)
                }
            }
        }
    }

    /**
     * Callbacks from row clicks. The reminder and favourite callbacks also get the row position
     * for updating that row.
     */
    interface KajianItemListener {

        fun onShareButtonClicked(kajianItem: KajianModel)

        fun onReminderButtonClicked(kajianItem: KajianModel, position: Int)

        fun onFavoriteButtonClicked(kajianItem: KajianModel, position: Int)

        fun onKajianItemClicked(kajianItem: KajianModel)
    }
}
