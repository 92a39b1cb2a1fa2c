package id.pribeza.android.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider

import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

import id.pribeza.android.R

import java.io.File
import java.io.FileOutputStream

object ViewUtils {

    fun getGlideDefaultRequestOptions(): RequestOptions {
        return RequestOptions()
                .placeholder(R.color.grey_100)
                .error(R.color.grey_100)
                .priority(Priority.HIGH)
    }

    /**
     * Returns null if writing the file or building the URI throws.
     */
    fun getLocalBitmapUri(bitmap: Bitmap, context: Context): Uri? {
        var bitmapUri: Uri? = null
        try {
            // The timestamp gives every call its own file, so an earlier share is not overwritten.
            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png")

            val out = FileOutputStream(file)
            // PNG is lossless, so the quality value of 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // Android N and later require a content:// URI from the FileProvider
            bitmapUri = if (Build.VERSION.SDK_INT >= 24) {
                // This authority must match the FileProvider declared for the app.
                FileProvider.getUriForFile(context, "id.pribeza.android.file_provider", file)
            } else {
                Uri.fromFile(file)
            }
        } catch (ignored: Exception) {
        }

        return bitmapUri
    }

    fun setStatusBarColor(activity: Activity, color: Int) {
        // statusBarColor exists only from API 21, so older devices keep their default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = ContextCompat.getColor(activity, color)
        }
    }
}
