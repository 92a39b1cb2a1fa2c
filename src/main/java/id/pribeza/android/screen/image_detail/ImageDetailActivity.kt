/*
 * Shows one image from a URL passed in the intent, on a screen with a close button. onCreate sets
 * the layout, styles the toolbar, resets zoom to 1.0 and hands the URL to Glide, which loads it as
 * a bitmap and hides the progress bar whether loading succeeds or fails.
 */
package id.pribeza.android.screen.image_detail

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import android.support.v7.app.AppCompatActivity

import id.pribeza.android.R
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.activity_image_detail.*

class ImageDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_detail)

        setupToolbar()

        imageViewImageDetailContent.setZoom(1.0f)

        val imageURL = intent.getStringExtra("image-url-data")

        showImage(imageURL)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The close icon set as home-as-up lands here; finishing the activity and returning true
        // marks the navigation as handled.
        this.finish()
        return true
    }

    private fun setupToolbar() {
        ViewUtils.setStatusBarColor(this, R.color.black_opacity_87)

        setSupportActionBar(toolBarImageDetail)

        // The !! holds because setSupportActionBar was called on the line above.
        supportActionBar!!.apply {
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
        }
    }

    private fun showImage(imageURL: String) {
        Glide.with(this)
            .asBitmap()
            .load(imageURL)
            .into(object : SimpleTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    imageViewImageDetailContent.setImageBitmap(resource)
                    progressBarImageDetail.visibility = View.GONE
                }

                // On failure only the spinner goes away; the image view keeps whatever it showed
                // before.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    progressBarImageDetail.visibility = View.GONE
                }
            })
    }

}
