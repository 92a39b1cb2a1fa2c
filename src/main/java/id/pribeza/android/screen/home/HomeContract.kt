/*
 * Defines the home screen's view and presenter pair: the presenter takes location-and-page loads
 * and reminder or favorite changes for an item at a list position, while the view shows progress,
 * data, errors, account and authorization prompts and messages in return.
 */
package id.pribeza.android.screen.home

import android.app.Activity

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential

import id.pribeza.android.BasePresenter
import id.pribeza.android.BaseView
import id.pribeza.android.data.KajianModel

class HomeContract {

    interface View : BaseView {

        fun showProgress(show: Boolean)

        /**
         * kajianItems is typed as List<Any>, so its entries are not limited to KajianModel.
         */
        fun showKajianData(kajianItems: List<Any>, nextPage: Int)

        fun updateKajianData(kajianItem: KajianModel, position: Int)

        fun showErrorView()

        fun getActivityFromFragment(): Activity

        fun showAccountPickerView()

        fun showAuthorizationView(exception: Exception)

        fun chooseAccount()

        fun showGetStartedDialogView(from: String, poster: String, title: String, content: String)

        fun showMessage(message: String)

    }

    interface Presenter : BasePresenter<View> {

        fun loadKajian(latitude: Double, longitude: Double, page: Int)

        /**
         * Reminder calls take a Google account credential, while favorite calls do not.
         */
        fun saveReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int)

        fun saveFavorite(kajianItem: KajianModel, position: Int)

        fun deleteReminder(googleAccountCredential: GoogleAccountCredential, kajianItem: KajianModel, position: Int)

        fun deleteFavorite(kajianItem: KajianModel, position: Int)

    }

}
