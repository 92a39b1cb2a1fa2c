/*
 * Holds view helpers: a shared Glide placeholder setup, a status bar tint, and sharing of a
 * kajian. Sharing builds a text intent and loads the poster with Glide. On success it writes the
 * bitmap to a PNG file and attaches it as a URI; on failure it sends the text alone.
 */
package id.pribeza.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel

import java.io.File
import java.io.FileOutputStream

object ViewUtils {

    /**
     * Shows the grey_100 color while loading and on error, and asks Glide to load at high
     * priority.
     */
    fun getGlideDefaultRequestOptions(): RequestOptions {
        return RequestOptions()
                .placeholder(R.color.grey_100)
                .error(R.color.grey_100)
                .priority(Priority.HIGH)
    }

    /**
     * Writes the bitmap to a new PNG in the app's external pictures directory, named with the
     * current time in milliseconds so each share gets its own file; any exception leaves the
     * result null.
     */
    fun getLocalBitmapUri(bitmap: Bitmap, context: Context): Uri? {
        var bitmapUri: Uri? = null
        try {
            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png")

            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // Android N and later require a content:// URI from the FileProvider
            bitmapUri = if (Build.VERSION.SDK_INT >= 24) {
                // The authority has to match a FileProvider declared for the app, or getUriForFile
                // throws and the method returns null.
                FileProvider.getUriForFile(context, "id.pribeza.android.file_provider", file)
            } else {
                Uri.fromFile(file)
            }
        } catch (ignored: Exception) {
        }

        return bitmapUri
    }

    /**
     * Shares the poster, saved through the FileProvider, with the kajian's text; when the poster
     * cannot be loaded, the text alone.
     */
    fun shareKajian(context: Context, kajianItem: KajianModel) {
        // For example, ustadz named A and B give "A, B".
        val ustadzNames = kajianItem.ustadz.joinToString(", ") { it.name }
        val text = "${kajianItem.name}\n" +
                "${DateUtils.convertDate(kajianItem.date, "dd MMMM yyyy", "EEEE, dd MMMM yyyy")}, Pukul ${kajianItem.time}\n" +
                "${kajianItem.mosqueName}, ${kajianItem.mosqueAddress}\n" +
                "Ustadz: $ustadzNames"
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, text)

        // Loading is asynchronous, so the chooser opens from one of the callbacks below and not
        // before shareKajian returns.
        Glide.with(context)
                .asBitmap()
                .load("${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}${kajianItem.poster}")
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        intent.type = "image/*"
                        intent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(resource, context))
                        // Lets the receiving app read the content URI returned by FileProvider.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_kajian_title)))
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        intent.type = "text/plain"
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_kajian_title)))
                    }
                })
    }

    /**
     * color is a color resource id resolved through ContextCompat; below Lollipop the call does
     * nothing.
     */
    fun setStatusBarColor(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = ContextCompat.getColor(activity, color)
        }
    }
}
