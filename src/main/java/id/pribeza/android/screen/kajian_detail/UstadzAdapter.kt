/*
 * Lists ustadz entries in a RecyclerView, one inflated row each. A ViewHolder loads the avatar
 * with Glide, sets the name, shows social icons only for https links and wires clicks to the
 * UstadzItemListener given to the adapter. replaceData swaps the backing list and redraws every
 * row.
 */
package id.pribeza.android.screen.kajian_detail

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil

import com.bumptech.glide.Glide

import id.pribeza.android.inflate
import id.pribeza.android.R
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.row_ustadz_with_social_media.view.*

class UstadzAdapter(var ustadzItems: List<UstadzModel>, val listener: UstadzItemListener) :
    RecyclerView.Adapter<UstadzAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.row_ustadz_with_social_media))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindUstadz(ustadzItems[position], listener)

        // With a single entry the divider is made INVISIBLE, which hides it but keeps its space;
        // any other count shows it.
        holder.itemView.viewUstadzDivider.visibility = if (ustadzItems.size == 1) View.INVISIBLE else View.VISIBLE
    }

    override fun getItemCount(): Int = ustadzItems.size

    // notifyDataSetChanged is needed because assigning the list alone does not refresh rows
    // already on screen.
    fun replaceData(ustadzItems: List<UstadzModel>) {
        this.ustadzItems = ustadzItems
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindUstadz(ustadzItem: UstadzModel, listener: UstadzItemListener) {

            // The avatar URL is the base constant followed directly by the avatar value, with no
            // separator added, and the shared default request options are applied.
            Glide.with(itemView.context)
                .load("${AppConstant.URL.BASE_IMAGE_USTADZ_URL}${ustadzItem.avatar}")
                .apply(ViewUtils.getGlideDefaultRequestOptions())
                .into(itemView.imageViewUstadzAvatar)

            itemView.textViewUstadzName.text = ustadzItem.name

            // isHttpsUrl is false for null, empty or plain http values, so those icons are hidden;
            // a recycled row shows them again for https links.
            itemView.imageViewUstadzFacebook.visibility = if (!URLUtil.isHttpsUrl(ustadzItem.facebookURL)) View.GONE else View.VISIBLE
            itemView.imageViewUstadzInstagram.visibility = if (!URLUtil.isHttpsUrl(ustadzItem.instagramURL)) View.GONE else View.VISIBLE

            // Listeners are set again on every bind, so a recycled row reports the item it now
            // shows rather than the previous one.
            itemView.imageViewUstadzFacebook.setOnClickListener {
                listener.onFacebookIconClicked(ustadzItem)
            }
            itemView.imageViewUstadzInstagram.setOnClickListener {
                listener.onInstagramIconClicked(ustadzItem)
            }

            itemView.setOnClickListener {
                listener.onUstadzItemClicked(ustadzItem)
            }

        }

    }

    // Callbacks for the two social icons and for a tap on the row itself, each given the bound
    // item.
    interface UstadzItemListener {
        fun onFacebookIconClicked(ustadzItem: UstadzModel)

        fun onInstagramIconClicked(ustadzItem: UstadzModel)

        fun onUstadzItemClicked(ustadzItem: UstadzModel)
    }

}
