/*
 * Shows an ustadz profile from JSON passed in the "ustadz-detail-data" extra. Each onResume parses
 * the JSON, subscribes the presenter and asks it to load the profile. The presenter calls back
 * showProfileUstadzData, which fills the avatar, the name and the social links. onPause
 * unsubscribes so no view is held while the screen is in the background.
 */
package id.pribeza.android.screen.profile_ustadz

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.URLUtil

import com.bumptech.glide.Glide
import com.google.gson.Gson

import id.pribeza.android.R
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.activity_profile_ustadz.*

class ProfileUstadzActivity : AppCompatActivity(),
                              ProfileUstadzContract.View
{
    private lateinit var presenter: ProfileUstadzPresenter

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_ustadz)
        setupToolbar()
        presenter = ProfileUstadzPresenter()
    }

    override fun onResume()
    {
        super.onResume()
        val gson = Gson()
        // Parsed again on every resume, so each return to the screen redraws it from the same
        // extra.
        val ustadz = gson.fromJson(intent.extras.getString("ustadz-detail-data"), UstadzModel::class.java)

        presenter.subscribe(this)
        presenter.loadProfileUstadz(ustadz)
    }

    override fun onPause()
    {
        super.onPause()
        presenter.unsubscribe()
    }

    // Closes this screen on the toolbar's up arrow instead of navigating to a parent activity.
    override fun onSupportNavigateUp(): Boolean
    {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun getContextFromView(): Context = this

    override fun showProfileUstadzData(ustadzItem: UstadzModel)
    {
        // The image address is the base path joined directly to the avatar field, so the avatar
        // must be a relative name.
        Glide.with(this)
            .load(AppConstant.URL.BASE_IMAGE_USTADZ_URL + ustadzItem.avatar)
            .apply(ViewUtils.getGlideDefaultRequestOptions())
            .into(imageViewProfileUstadzAvatar)
        textViewProfileUstadzName.text = ustadzItem.name

        when {
            URLUtil.isHttpsUrl(ustadzItem.facebookURL) || URLUtil.isHttpUrl(ustadzItem.facebookURL) ->
                imageViewProfileUstadzFacebook.setOnClickListener {
                    val uri = Uri.parse(ustadzItem.facebookURL)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                }
            else -> imageViewProfileUstadzFacebook.visibility = View.GONE
        }

        when {
            // Same rule as the Facebook link, applied to the Instagram URL.
            URLUtil.isHttpsUrl(ustadzItem.instagramURL) || URLUtil.isHttpUrl(ustadzItem.instagramURL) ->
                imageViewProfileUstadzInstagram.setOnClickListener {
                    val uri = Uri.parse(ustadzItem.instagramURL)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                }
            else -> imageViewProfileUstadzInstagram.visibility = View.GONE
        }
    }

    private fun setupToolbar()
    {
        setSupportActionBar(toolBarProfileUstadz)
        // The non-null assertions hold because setSupportActionBar has just installed the toolbar.
        supportActionBar!!.title = getString(R.string.profile_ustadz_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
