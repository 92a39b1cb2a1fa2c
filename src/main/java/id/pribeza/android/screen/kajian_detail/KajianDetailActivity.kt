/*
 * Shows one kajian in full and lets the user favorite it, set a calendar reminder, share it, or
 * open the map, the poster or each ustadz. onCreate decodes the kajian from the intent, sets up
 * the credential and the presenter, then calls loadKajianDetail. The presenter answers with
 * showKajianDetailData, which fills the views and attaches every click listener. On this screen
 * the checkboxes, not the model's flags, hold what the user asked for. changeReminder reads the
 * reminder box both on a tap and when an account pick or authorization comes back.
 */
package id.pribeza.android.screen.kajian_detail

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.calendar.CalendarScopes
import com.google.gson.Gson

import id.pribeza.android.R
import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.UstadzModel
import id.pribeza.android.screen.image_detail.ImageDetailActivity
import id.pribeza.android.screen.profile_ustadz.ProfileUstadzActivity
import id.pribeza.android.shared.dialog.GetStartedDialog
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.DateUtils
import id.pribeza.android.util.SessionUtils
import id.pribeza.android.util.ViewUtils

import kotlinx.android.synthetic.main.activity_kajian_detail.*

import org.apache.commons.lang3.text.WordUtils

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class KajianDetailActivity : AppCompatActivity(),
        KajianDetailContract.View,
        UstadzAdapter.UstadzItemListener {

    private lateinit var presenter: KajianDetailPresenter
    /**
     * Set once in onCreate from the intent. changeReminder uses this field, while the listeners in
     * showKajianDetailData use the item the presenter passes in.
     */
    private lateinit var kajianItem: KajianModel
    private lateinit var googleAccountCredential: GoogleAccountCredential

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kajian_detail)
        // The toolbar is set first, so the title and up arrow are in place before any data loads.
        setupToolbar()

        // The opener puts the kajian as Gson JSON under "kajian-detail-data".
        kajianItem = Gson().fromJson(intent.getStringExtra(AppConstant.IntentData.KAJIAN_DETAIL_DATA), KajianModel::class.java)

        // Both must be ready before loadKajianDetail, whose answer binds listeners that use the
        // credential and the presenter.
        setupGoogleAccountCredential()
        setupPresenter()
        presenter.loadKajianDetail(kajianItem)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the subscribe call in setupPresenter.
        presenter.unsubscribe()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen and returns to whichever screen opened it.
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AppConstant.RequestCode.REQUEST_ACCOUNT_PICKER -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    // A cancelled picker brings no account back, so nothing is retried.
                    val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                    if (accountName != null) {
                        SessionUtils.saveAccountName(this, accountName)
                        googleAccountCredential.setSelectedAccountName(accountName)
                        // The retry reads the checkbox, which still shows the user's last choice.
                        changeReminder()
                    }
                }
            }
            AppConstant.RequestCode.REQUEST_AUTHORIZATION -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Only a granted authorization repeats the reminder change.
                    changeReminder()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A granted GET_ACCOUNTS runs chooseAccount again through its annotation.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun getContextFromView(): Context = this

    override fun showKajianDetailData(kajianItem: KajianModel) {
        // The same full URL feeds both Glide and the image detail screen.
        val posterURL = "${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}${kajianItem.poster}"
        Glide.with(this)
                .load(posterURL)
                .apply(ViewUtils.getGlideDefaultRequestOptions())
                .into(imageViewKajianDetailPoster)
        imageViewKajianDetailPoster.setOnClickListener { showImageDetailView(posterURL) }

        textViewKajianDetailName.text = kajianItem.name
        // DateUtils gets the input and output patterns. The stored date must match "dd MMMM yyyy",
        // and the output adds the weekday name.
        textViewKajianDetailDate.text = "${DateUtils.convertDate(kajianItem.date, "dd MMMM yyyy", "EEEE, dd MMMM yyyy")}, Pukul ${kajianItem.time}"
        textViewKajianDetailLocation.text = kajianItem.mosqueName
        textViewKajianDetailAddress.text = kajianItem.mosqueAddress
        // Lower-casing first makes capitalize produce title case, so "JAKARTA SELATAN" becomes
        // "Jakarta Selatan".
        textViewKajianDetailRegion.text = "${WordUtils.capitalize(kajianItem.region.toLowerCase())}, ${WordUtils.capitalize(kajianItem.city.toLowerCase())}"
        textViewKajianDetailOrganizer.text = "Penyelenggara: ${kajianItem.eventOrganizer}"
        textViewKajianDetailDescription.text = kajianItem.information
        // lastUpdate arrives as "yyyy-MM-dd HH:mm:ss" and is shown as day, month name, year and
        // time.
        textViewKajianDetailLastUpdate.text = "Diperbarui pada ${DateUtils.convertDate(kajianItem.lastUpdate, "yyyy-MM-dd HH:mm:ss", "dd MMMM yyyy, HH:mm")}"

        recyclerViewKajianDetailUstadz.layoutManager = LinearLayoutManager(this)
        // The list scrolls with the rest of the page instead of scrolling on its own.
        recyclerViewKajianDetailUstadz.isNestedScrollingEnabled = false
        // This activity is the listener, so row and icon taps come back to onUstadzItemClicked and
        // the two icon handlers.
        recyclerViewKajianDetailUstadz.adapter = UstadzAdapter(kajianItem.ustadz, this)

        // A flag of 1 checks the box; any other value leaves it clear.
        checkBoxKajianDetailFavorite.isChecked = kajianItem.isFavorited == 1
        checkBoxKajianDetailReminder.isChecked = kajianItem.isReminderActive == 1

        buttonKajianDetailSeeDirections.setOnClickListener {
            // Same geo: form as the map screen: centred on the mosque, with a pin named after it.
            val gmmIntentUri = Uri.parse("geo:${kajianItem.latitude},${kajianItem.longitude}?q=${kajianItem.latitude},${kajianItem.longitude}(${kajianItem.mosqueName})")
            startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
        }

        // The boxes have already flipped when the click arrives, so their new state says what to do.
        checkBoxKajianDetailFavorite.setOnClickListener {
            if (SessionUtils.isLoggedIn(this)) {
                if (checkBoxKajianDetailFavorite.isChecked) {
                    presenter.saveFavorite(kajianItem)
                } else {
                    // Unchecking needs the id of the saved favorite; the !! throws when the model
                    // has none.
                    presenter.deleteFavorite(kajianItem.favoriteId!!)
                }
            } else {
                // A guest's click is undone by flipping the box back.
                checkBoxKajianDetailFavorite.isChecked = !checkBoxKajianDetailFavorite.isChecked
                showGetStartedDialogView("favorite", kajianItem.poster,
                        getString(R.string.get_started_favorite_title), getString(R.string.get_started_favorite_content))
            }
        }

        checkBoxKajianDetailReminder.setOnClickListener {
            if (SessionUtils.isLoggedIn(this)) {
                changeReminder()
            } else {
                checkBoxKajianDetailReminder.isChecked = !checkBoxKajianDetailReminder.isChecked
                showGetStartedDialogView("reminder", kajianItem.poster,
                        getString(R.string.get_started_reminder_title), getString(R.string.get_started_reminder_content))
            }
        }

        buttonKajianDetailShare.setOnClickListener { ViewUtils.shareKajian(this, kajianItem) }
    }

    override fun showAccountPickerView() {
        startActivityForResult(googleAccountCredential.newChooseAccountIntent(), AppConstant.RequestCode.REQUEST_ACCOUNT_PICKER)
    }

    override fun showAuthorizationView(exception: Exception) {
        // The presenter must pass a UserRecoverableAuthIOException; any other exception type
        // throws ClassCastException.
        startActivityForResult((exception as UserRecoverableAuthIOException).intent, AppConstant.RequestCode.REQUEST_AUTHORIZATION)
    }

    /**
     * Uses the saved account when it is still on the device, else opens the account picker;
     * without the GET_ACCOUNTS permission it asks for it first.
     */
    @AfterPermissionGranted(AppConstant.RequestCode.REQUEST_PERMISSION_GET_ACCOUNTS)
    override fun chooseAccount() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            val accountName = SessionUtils.getAccountName(this)
            if (accountName != null) {
                googleAccountCredential.setSelectedAccountName(accountName)
            }
            // The saved account may be gone from the device: then the picker opens.
            if (googleAccountCredential.selectedAccountName != null) {
                changeReminder()
            } else {
                showAccountPickerView()
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.message_permission_get_accounts),
                    AppConstant.RequestCode.REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS)
        }
    }

    override fun showImageDetailView(imageURL: String) {
        val intent = Intent(this, ImageDetailActivity::class.java)
        intent.putExtra(AppConstant.IntentData.IMAGE_DETAIL_DATA, imageURL)
        startActivity(intent)
    }

    override fun showGetStartedDialogView(from: String, poster: String, title: String, content: String) {
        GetStartedDialog.newInstance(from, poster, title, content)
                .show(supportFragmentManager, AppConstant.FragmentTag.GET_STARTED_DIALOG_TAG)
    }

    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onFacebookIconClicked(ustadzItem: UstadzModel) {
        // The stored link is opened as given, by whatever app handles it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ustadzItem.facebookURL)))
    }

    override fun onInstagramIconClicked(ustadzItem: UstadzModel) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ustadzItem.instagramURL)))
    }

    override fun onUstadzItemClicked(ustadzItem: UstadzModel) {
        val intent = Intent(this, ProfileUstadzActivity::class.java)
        intent.putExtra(AppConstant.IntentData.USTADZ_DETAIL_DATA, Gson().toJson(ustadzItem))
        startActivity(intent)
    }

    private fun changeReminder() {
        // The box state decides: checked saves the reminder and clear deletes it, whatever the
        // model's flag says.
        if (checkBoxKajianDetailReminder.isChecked) {
            presenter.saveReminder(googleAccountCredential, kajianItem)
        } else {
            presenter.deleteReminder(googleAccountCredential, kajianItem)
        }
    }

    private fun setupGoogleAccountCredential() {
        googleAccountCredential = GoogleAccountCredential
                .usingOAuth2(applicationContext, listOf(CalendarScopes.CALENDAR))
                .setBackOff(ExponentialBackOff())
        googleAccountCredential.setSelectedAccountName(SessionUtils.getAccountName(this))
    }

    private fun setupPresenter() {
        presenter = KajianDetailPresenter()
        presenter.subscribe(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolBarKajianDetail)
        // Non-null here because setSupportActionBar has just installed the toolbar.
        supportActionBar!!.title = getString(R.string.kajian_detail_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
