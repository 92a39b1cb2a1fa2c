/*
 * Defines what the favourites screen and its presenter may ask of each other. The View side covers
 * progress, messages, list display, single-row updates and the account-picking and authorization
 * prompts. The Presenter side loads favourites and adds or removes favourites and reminders.
 */
package id.pribeza.android.screen.favorite

import android.app.Activity

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.KajianModel

class FavoriteContract {

    interface View : BaseView {

        fun showProgress(show: Boolean)

        fun showMessage(message: String)

        fun showFavoritesData(kajianItems: List<KajianModel>)

        fun getActivityFromFragment(): Activity

        fun updateKajianData(kajianItem: KajianModel, position: Int)

        fun chooseAccount()

        fun showAuthorizationView(exception: Exception)

        fun showAccountPickerView()

        fun showGetStartedDialogView(from: String, poster: String, title: String, content: String)

        fun showErrorView()
    }

    interface Presenter : BasePresenter<View> {

        fun loadFavorites()

        fun deleteFavorite(kajianItem: KajianModel, position: Int)

        /**
         * The position is passed through so the presenter can hand the changed item back to
         * updateKajianData for that one row.
         */
        fun saveFavorite(kajianItem: KajianModel, position: Int)

        /**
         * Reminder actions take a Google account credential, so the caller must have an account
         * chosen before calling them.
         */
        fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int)

        fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int)
    }
}
